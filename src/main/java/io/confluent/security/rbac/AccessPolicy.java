package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * What a role grants: its scope type (a Cluster role is bound to a whole scope, a Resource role
 * to resources within it) and the operations it allows per resource type. The resource type All
 * stands for every type, the operation All for every operation.
 */
public class AccessPolicy {

  public static final String CLUSTER_SCOPE = "Cluster";
  public static final String ALL_RESOURCE_TYPES = "All";

  private final String scopeType;
  private final List<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("scopeType") String scopeType,
                      @JsonProperty("allowedOperations") Collection<ResourceOperations> allowedOperations) {
    this.scopeType = Objects.requireNonNull(scopeType, "scopeType");
    this.allowedOperations = allowedOperations == null
        ? Collections.emptyList() : new ArrayList<>(allowedOperations);
  }

  @JsonProperty
  public String scopeType() {
    return scopeType;
  }

  @JsonProperty
  public List<ResourceOperations> allowedOperations() {
    return Collections.unmodifiableList(allowedOperations);
  }

  @JsonIgnore
  public boolean isClusterLevel() {
    return CLUSTER_SCOPE.equals(scopeType);
  }

  /** Returns the operations allowed on the given resource type, empty if none. */
  public Set<Operation> allowedOperations(ResourceType resourceType) {
    Set<Operation> operations = new LinkedHashSet<>();
    for (ResourceOperations resourceOperations : allowedOperations) {
      String type = resourceOperations.resourceType();
      if (type.equals(resourceType.name()) || type.equals(ALL_RESOURCE_TYPES)) {
        resourceOperations.operations().forEach(op -> operations.add(new Operation(op)));
      }
    }
    return operations;
  }

  /** Returns true if the policy allows the operation, or All operations, on the resource type. */
  public boolean allows(ResourceType resourceType, Operation operation) {
    return allowedOperations(resourceType).stream().anyMatch(allowed -> allowed.matches(operation));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AccessPolicy && scopeType.equals(((AccessPolicy) o).scopeType)
        && allowedOperations.equals(((AccessPolicy) o).allowedOperations);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scopeType, allowedOperations);
  }

  /** The operations that a policy allows on one resource type. */
  public static class ResourceOperations {
    private final String resourceType;
    private final List<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") List<String> operations) {
      this.resourceType = Objects.requireNonNull(resourceType, "resourceType");
      this.operations = operations == null ? Collections.emptyList() : new ArrayList<>(operations);
    }

    @JsonProperty
    public String resourceType() {
      return resourceType;
    }

    @JsonProperty
    public List<String> operations() {
      return Collections.unmodifiableList(operations);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ResourceOperations
          && resourceType.equals(((ResourceOperations) o).resourceType)
          && operations.equals(((ResourceOperations) o).operations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(resourceType, operations);
    }
  }
}
