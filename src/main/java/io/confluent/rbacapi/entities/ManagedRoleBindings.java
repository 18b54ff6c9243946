/*
 * Holds, for one scope, role bindings grouped by principal in two maps: one for cluster-wide roles
 * and one for roles on resource patterns. The JSON output uses a fixed property order. Callers
 * start with the scope-only constructor and add bindings one at a time; each add appends to that
 * principal's list, creating the list on first use. The nested binding types are value objects
 * that also record whether the caller may alter them.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role bindings on a scope that a principal may see, per principal, each marked with whether
 * the principal looking may alter it.
 */
@JsonPropertyOrder({"scope", "cluster_role_bindings", "resource_role_bindings"})
public class ManagedRoleBindings {

  private final Scope scope;
  private final Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings;
  private final Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings;

  public ManagedRoleBindings(Scope scope) {
    this(scope, null, null);
  }

  @JsonCreator
  public ManagedRoleBindings(
      @JsonProperty("scope") Scope scope,
      @JsonProperty("cluster_role_bindings") Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings,
      @JsonProperty("resource_role_bindings") Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings) {
    this.scope = scope;
    // Null maps become empty LinkedHashMaps, so add always has a map to write to and principals
    // serialize in insertion order. Maps passed in are used as they are.
    this.clusterRoleBindings = clusterRoleBindings == null ? new LinkedHashMap<>() : clusterRoleBindings;
    this.resourceRoleBindings = resourceRoleBindings == null ? new LinkedHashMap<>() : resourceRoleBindings;
  }

  public void add(KafkaPrincipal principal, ManagedClusterBinding binding) {
    // computeIfAbsent creates the list on a principal's first binding; adding the same binding
    // twice keeps both entries, since a list is used.
    clusterRoleBindings.computeIfAbsent(principal, p -> new ArrayList<>()).add(binding);
  }

  public void add(KafkaPrincipal principal, ManagedResourceBinding binding) {
    resourceRoleBindings.computeIfAbsent(principal, p -> new ArrayList<>()).add(binding);
  }

  @JsonProperty("scope")
  public Scope getScope() {
    return scope;
  }

  @JsonProperty("cluster_role_bindings")
  public Map<KafkaPrincipal, List<ManagedClusterBinding>> getClusterRoleBindings() {
    // Returns the map held in the field, so changes made through it show in later serialization.
    return clusterRoleBindings;
  }

  @JsonProperty("resource_role_bindings")
  public Map<KafkaPrincipal, List<ManagedResourceBinding>> getResourceRoleBindings() {
    return resourceRoleBindings;
  }

  /** A Cluster role binding. */
  @JsonPropertyOrder({"role", "alterAccess"})
  public static class ManagedClusterBinding {
    private final String role;
    private final boolean alterAccess;

    @JsonCreator
    public ManagedClusterBinding(@JsonProperty("role") String role,
                                 @JsonProperty("alterAccess") boolean alterAccess) {
      this.role = role;
      this.alterAccess = alterAccess;
    }

    @JsonProperty("role")
    public String getRole() {
      return role;
    }

    @JsonProperty("alterAccess")
    public boolean isAlterAccess() {
      return alterAccess;
    }

    // Equality is by role and alter flag, so two bindings of the same role with different
    // alterAccess are unequal.
    @Override
    public boolean equals(Object o) {
      return o instanceof ManagedClusterBinding
          && role.equals(((ManagedClusterBinding) o).role)
          && alterAccess == ((ManagedClusterBinding) o).alterAccess;
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, alterAccess);
    }
  }

  /** A Resource role binding on one resource pattern. */
  @JsonPropertyOrder({"role", "resourceType", "resourceName", "resourcePattern", "alterAccess"})
  public static class ManagedResourceBinding {
    private final String role;
    private final ResourcePattern resource;
    private final boolean alterAccess;

    // Takes an existing pattern; the JSON creator below builds the pattern from three flat
    // properties.
    public ManagedResourceBinding(String role, ResourcePattern resource, boolean alterAccess) {
      this.role = role;
      this.resource = resource;
      this.alterAccess = alterAccess;
    }

    @JsonCreator
    public ManagedResourceBinding(@JsonProperty("role") String role,
                                  @JsonProperty("resourceType") String resourceType,
                                  @JsonProperty("resourceName") String resourceName,
                                  @JsonProperty("resourcePattern") PatternType patternType,
                                  @JsonProperty("alterAccess") boolean alterAccess) {
      // Reverses the getters: the resourceType, resourceName and resourcePattern properties they
      // write are read back into one ResourcePattern.
      this(role, new ResourcePattern(resourceType, resourceName, patternType), alterAccess);
    }

    @JsonProperty("role")
    public String getRole() {
      return role;
    }

    // The pattern is written as three flat JSON properties rather than as one nested object.
    @JsonProperty("resourceType")
    public ResourceType getResourceType() {
      return resource.resourceType();
    }

    @JsonProperty("resourceName")
    public String getResourceName() {
      return resource.name();
    }

    @JsonProperty("resourcePattern")
    public PatternType getResourcePattern() {
      return resource.patternType();
    }

    @JsonProperty("alterAccess")
    public boolean isAlterAccess() {
      return alterAccess;
    }

    // Kept out of the JSON because the three flat properties already carry the pattern.
    @JsonIgnore
    public ResourcePattern resource() {
      return resource;
    }

    @Override
    public boolean equals(Object o) {
      // Equal only when the role, the whole resource pattern and the alter flag all match.
      return o instanceof ManagedResourceBinding
          && role.equals(((ManagedResourceBinding) o).role)
          && resource.equals(((ManagedResourceBinding) o).resource)
          && alterAccess == ((ManagedResourceBinding) o).alterAccess;
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, resource, alterAccess);
    }
  }
}
