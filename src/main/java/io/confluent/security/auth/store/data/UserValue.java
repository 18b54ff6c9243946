/*
 * Holds the group principals of one user; duplicates in the input collapse because the groups are
 * kept in a hash set.
 */
package io.confluent.security.auth.store.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The group principals of a {@link UserKey}. */
public class UserValue implements AuthValue {

  private final Set<KafkaPrincipal> groups;

  public UserValue(Collection<KafkaPrincipal> groups) {
    // Copies the collection, so later changes to the caller's collection do not reach this value.
    this.groups = new HashSet<>(groups);
  }

  public Set<KafkaPrincipal> groups() {
    return Collections.unmodifiableSet(groups);
  }
}
