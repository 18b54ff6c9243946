/*
 * Keys a user principal whose cache value holds that user's groups. Keys with equal principals are
 * equal, so lookups work with keys built on demand.
 */
package io.confluent.security.auth.store.data;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A user, whose groups the store keeps. */
public class UserKey implements AuthKey {

  private final KafkaPrincipal principal;

  public UserKey(KafkaPrincipal principal) {
    // A null principal fails here rather than later in equals or hashCode.
    this.principal = Objects.requireNonNull(principal, "principal");
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UserKey && principal.equals(((UserKey) o).principal);
  }

  @Override
  public int hashCode() {
    return principal.hashCode();
  }
}
