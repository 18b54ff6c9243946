package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Works out, from a principal's role bindings, on which resources it may do an operation. */
public class RoleBindingProcessing {

  private final AuthCache authCache;

  public RoleBindingProcessing(AuthCache authCache) {
    this.authCache = authCache;
  }

  /** The role bindings of the principal and of its groups on the scopes. */
  public Set<RoleBinding> bindingsWithGroups(KafkaPrincipal principal, Set<Scope> scopes) {
    Set<RoleBinding> bindings = new HashSet<>(authCache.rbacRoleBindings(principal, scopes));
    authCache.groups(principal).forEach(group -> bindings.addAll(authCache.rbacRoleBindings(group, scopes)));
    return bindings;
  }

  /**
   * ANY if a cluster role, or a resource role on the wildcard, allows the operation on the type;
   * else SOME with the patterns of the resource roles that allow it, without duplicates and without
   * those that another of them covers; else NONE.
   */
  public OperationGuidelines guidelines(Collection<RoleBinding> bindings, ResourceType resourceType,
                                        Operation operation) {
    Set<ResourcePattern> patterns = new TreeSet<>();
    for (RoleBinding binding : bindings) {
      Role role = authCache.rbacRoles().role(binding.role());
      if (role == null || !role.accessPolicy().allows(resourceType, operation)) {
        continue;
      }
      if (role.accessPolicy().isClusterLevel()) {
        return new OperationGuidelines(OperationsResult.ANY, Collections.emptyList());
      }
      for (ResourcePattern pattern : binding.resources()) {
        if (pattern.resourceType().equals(resourceType)) {
          if (pattern.patternType() == PatternType.LITERAL && pattern.name().equals(ResourcePattern.WILDCARD_RESOURCE)) {
            return new OperationGuidelines(OperationsResult.ANY, Collections.emptyList());
          }
          patterns.add(pattern);
        }
      }
    }
    List<ResourcePattern> squashed = patterns.stream()
        .filter(pattern -> patterns.stream().noneMatch(other -> !other.equals(pattern)
            && other.patternType() == PatternType.PREFIXED && pattern.name().startsWith(other.name())))
        .collect(Collectors.toList());
    return new OperationGuidelines(squashed.isEmpty() ? OperationsResult.NONE : OperationsResult.SOME, squashed);
  }

  /** Whether the operation is allowed on any resource, on some (listed) resources, or on none. */
  public enum OperationsResult {
    ANY,
    SOME,
    NONE
  }

  /** The answer to "on which resources of a type may the principal do the operation". */
  public static class OperationGuidelines {
    @JsonProperty("result")
    public final OperationsResult operationsResult;

    @JsonProperty("resourcePatterns")
    public final List<ResourcePattern> resourcePatterns;

    @JsonCreator
    public OperationGuidelines(@JsonProperty("result") OperationsResult operationsResult,
                               @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
      this.operationsResult = operationsResult;
      this.resourcePatterns = resourcePatterns;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof OperationGuidelines
          && operationsResult == ((OperationGuidelines) o).operationsResult
          && Objects.equals(resourcePatterns, ((OperationGuidelines) o).resourcePatterns);
    }

    @Override
    public int hashCode() {
      return Objects.hash(operationsResult, resourcePatterns);
    }

    @Override
    public String toString() {
      return "OperationGuidelines(" + operationsResult + ", " + resourcePatterns + ")";
    }
  }
}
