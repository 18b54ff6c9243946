/*
 * Describes one operation requested on a named resource within a scope, built from and written to
 * JSON through the annotated constructor and accessors. No part is checked for null, so equality
 * and hashing go through the null-tolerant Objects helpers.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** An operation on a named resource within a scope, to be authorized. */
public class Action {

  private final Scope scope;
  private final ResourceType resourceType;
  private final String resourceName;
  private final Operation operation;

  /**
   * Jackson maps the scope, resourceType, resourceName and operation keys to these parameters;
   * with default settings a missing key leaves that field null.
   */
  @JsonCreator
  public Action(@JsonProperty("scope") Scope scope,
                @JsonProperty("resourceType") ResourceType resourceType,
                @JsonProperty("resourceName") String resourceName,
                @JsonProperty("operation") Operation operation) {
    this.scope = scope;
    this.resourceType = resourceType;
    this.resourceName = resourceName;
    this.operation = operation;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String resourceName() {
    return resourceName;
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Action)) {
      return false;
    }
    Action that = (Action) o;
    // Objects.equals treats two nulls as equal, so two actions lacking the same parts still match.
    return Objects.equals(scope, that.scope)
        && Objects.equals(resourceType, that.resourceType)
        && Objects.equals(resourceName, that.resourceName)
        && Objects.equals(operation, that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourceType, resourceName, operation);
  }

  @Override
  public String toString() {
    // Example: a Read on topic orders in cluster c1 prints as Action(Scope(path=[],
    // clusters={kafka-cluster=c1}), Topic:orders, Read).
    return "Action(" + scope + ", " + resourceType + ":" + resourceName + ", " + operation + ")";
  }
}
