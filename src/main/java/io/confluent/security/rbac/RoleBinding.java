/*
 * Records that a principal holds a named role on a scope, optionally limited to resource patterns,
 * and compares bindings by all four parts. The role is kept as a name only; nothing here checks it
 * against a role definition.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A role bound to a principal on a scope, with the resources it applies to for a Resource role. */
public class RoleBinding {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    this.principal = Objects.requireNonNull(principal, "principal");
    this.role = Objects.requireNonNull(role, "role");
    this.scope = Objects.requireNonNull(scope, "scope");
    // A TreeSet orders patterns by ResourcePattern.compareTo and keeps one of any that compare
    // equal, so the same patterns in any order give equal bindings; a null pattern in the
    // collection throws NullPointerException.
    this.resources = resources == null ? Collections.emptySet() : new TreeSet<>(resources);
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

  /** The resources of the binding, sorted; empty for a Cluster role. */
  public Set<ResourcePattern> resources() {
    return Collections.unmodifiableSet(resources);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding that = (RoleBinding) o;
    // Set equality is element-wise, so the empty set from a null collection equals one built from
    // an empty collection.
    return principal.equals(that.principal) && role.equals(that.role)
        && scope.equals(that.scope) && resources.equals(that.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(" + principal + ", " + role + ", " + scope + ", " + resources + ")";
  }
}
