/*
 * Keys the cache entry that holds the ACL rules of one resource pattern within one scope. Equality
 * and hashing combine both parts, so the same pattern on two scopes gives two separate entries,
 * and a key rebuilt from equal parts finds the stored one.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Objects;

/** The ACLs of a resource pattern on a scope. */
public class AclBindingKey implements AuthKey {

  private final ResourcePattern resourcePattern;
  private final Scope scope;

  public AclBindingKey(ResourcePattern resourcePattern, Scope scope) {
    // Nulls are rejected here, so equals and hashCode can dereference both fields without checks.
    this.resourcePattern = Objects.requireNonNull(resourcePattern, "resourcePattern");
    this.scope = Objects.requireNonNull(scope, "scope");
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AclBindingKey && resourcePattern.equals(((AclBindingKey) o).resourcePattern)
        && scope.equals(((AclBindingKey) o).scope);
  }

  @Override
  public int hashCode() {
    // This hashes the same two fields that equals compares, which keeps hash lookups consistent.
    return Objects.hash(resourcePattern, scope);
  }
}
