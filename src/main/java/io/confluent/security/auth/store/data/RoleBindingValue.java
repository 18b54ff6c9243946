/*
 * Holds a role binding's resource patterns as a sorted private copy and hands out only a read-only
 * view.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** The resources of a {@link RoleBindingKey}; empty for a Cluster role. */
public class RoleBindingValue implements AuthValue {

  private final Set<ResourcePattern> resources;

  public RoleBindingValue(Collection<ResourcePattern> resources) {
    // TreeSet sorts by the natural ordering of ResourcePattern and collapses duplicates. Copying
    // keeps later changes to the caller's collection out of the stored value.
    this.resources = new TreeSet<>(resources);
  }

  public Set<ResourcePattern> resources() {
    return Collections.unmodifiableSet(resources);
  }
}
