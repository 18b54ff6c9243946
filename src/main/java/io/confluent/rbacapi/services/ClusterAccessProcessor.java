/*
 * Computes which of AlterAccess and DescribeAccess a principal holds on a scope's whole cluster
 * and on each resource type of that cluster. process collects the role bindings of the principal
 * and its groups through roleBindings, then resolves each binding's role from the auth cache's
 * role set. It sorts the resulting policies into cluster-level ones and per-resource-type ones,
 * and builds both answers from them. The instance keeps no state between calls except the auth
 * cache.
 */
package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Works out which access operations (managing and viewing role bindings) a principal has on a
 * cluster as a whole and on each resource type of the cluster, from the role bindings of the
 * principal and of its groups on the cluster's scope.
 */
public class ClusterAccessProcessor {

  /**
   * The order of this list sets the order of the operation names in every returned list.
   */
  private static final List<Operation> ACCESS_OPERATIONS = Arrays.asList(
      RoleBindingAccess.ALTER_ACCESS, RoleBindingAccess.DESCRIBE_ACCESS);

  private final AuthCache authCache;

  public ClusterAccessProcessor(AuthCache authCache) {
    this.authCache = authCache;
  }

  public ClusterAccessInfo process(KafkaPrincipal principal, Scope scope) {
    ClusterType clusterType = ClusterType.of(scope);
    // A scope whose cluster key is unknown yields no types, so both the cluster list and the
    // per-type map come back empty.
    List<ResourceType> resourceTypes = clusterType == null
        ? Collections.emptyList() : clusterType.resourceTypes();

    RbacRoles roles = authCache.rbacRoles();
    List<AccessPolicy> clusterPolicies = new ArrayList<>();
    Map<ResourceType, List<AccessPolicy>> resourcePolicies = new HashMap<>();
    for (RoleBinding binding : roleBindings(principal, scope)) {
      Role role = roles.role(binding.role());
      // A binding that names a role absent from the cache's role set grants nothing.
      if (role == null) {
        continue;
      }
      AccessPolicy policy = role.accessPolicy();
      if (policy.isClusterLevel()) {
        clusterPolicies.add(policy);
      } else {
        // The policy is filed under the type of every pattern of the binding, whatever the
        // pattern's name, so a single literal Topic binding already counts for Topic.
        for (ResourcePattern pattern : binding.resources()) {
          resourcePolicies.computeIfAbsent(pattern.resourceType(), type -> new ArrayList<>())
              .add(policy);
        }
      }
    }

    List<String> clusterAccess = new ArrayList<>();
    for (Operation operation : ACCESS_OPERATIONS) {
      // One cluster policy must allow the operation on every type by itself; policies are not
      // combined. For a Kafka cluster, a policy allowing DescribeAccess on Topic alone adds
      // nothing here.
      boolean onAllTypes = !resourceTypes.isEmpty() && clusterPolicies.stream().anyMatch(
          policy -> resourceTypes.stream().allMatch(type -> policy.allows(type, operation)));
      if (onAllTypes) {
        clusterAccess.add(operation.name());
      }
    }

    // The LinkedHashMap keeps the types in the cluster type's order, and each type gets an entry
    // even when its list is empty.
    Map<String, List<String>> resourcesAccess = new LinkedHashMap<>();
    for (ResourceType type : resourceTypes) {
      List<String> access = new ArrayList<>();
      for (Operation operation : ACCESS_OPERATIONS) {
        if (allows(clusterPolicies, type, operation)
            || allows(resourcePolicies.getOrDefault(type, Collections.emptyList()), type,
                operation)) {
          access.add(operation.name());
        }
      }
      resourcesAccess.put(type.name(), access);
    }
    return new ClusterAccessInfo(clusterAccess, resourcesAccess);
  }

  /** The role bindings on the scope of the principal and of each of its groups. */
  private Set<RoleBinding> roleBindings(KafkaPrincipal principal, Scope scope) {
    Set<Scope> scopes = Collections.singleton(scope);
    // The set merges bindings returned both for the principal and for its groups.
    Set<RoleBinding> bindings = new HashSet<>(authCache.rbacRoleBindings(principal, scopes));
    for (KafkaPrincipal group : authCache.groups(principal)) {
      bindings.addAll(authCache.rbacRoleBindings(group, scopes));
    }
    return bindings;
  }

  private static boolean allows(Collection<AccessPolicy> policies, ResourceType type,
                                Operation operation) {
    return policies.stream().anyMatch(policy -> policy.allows(type, operation));
  }
}
