/*
 * Keys a group principal in the auth cache. Keys with equal principals are equal, so
 * LdapGroupManager finds an existing group through a freshly built key.
 */
package io.confluent.security.auth.store.data;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A group that the store knows, with or without members. */
public class GroupKey implements AuthKey {

  private final KafkaPrincipal principal;

  public GroupKey(KafkaPrincipal principal) {
    // A null principal fails here rather than later in equals or hashCode.
    this.principal = Objects.requireNonNull(principal, "principal");
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GroupKey && principal.equals(((GroupKey) o).principal);
  }

  @Override
  public int hashCode() {
    return principal.hashCode();
  }
}
