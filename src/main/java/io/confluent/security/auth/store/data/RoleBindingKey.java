/*
 * An immutable key for a role binding: a principal, a role name and a scope, all required to be
 * non-null, so equals and hashCode need no null checks. Keys are equal only when all three match,
 * so one principal holding one role on two scopes gives two keys.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.Scope;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The binding of a role to a principal on a scope. */
public class RoleBindingKey implements AuthKey {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;

  public RoleBindingKey(KafkaPrincipal principal, String role, Scope scope) {
    this.principal = Objects.requireNonNull(principal, "principal");
    this.role = Objects.requireNonNull(role, "role");
    this.scope = Objects.requireNonNull(scope, "scope");
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBindingKey)) {
      return false;
    }
    RoleBindingKey that = (RoleBindingKey) o;
    return principal.equals(that.principal) && role.equals(that.role) && scope.equals(that.scope);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal keys always get equal hash
    // codes.
    return Objects.hash(principal, role, scope);
  }
}
