package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;
import java.util.Objects;

/** Works out, from a principal's role bindings, on which resources it may do an operation. */
public class RoleBindingProcessing {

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
