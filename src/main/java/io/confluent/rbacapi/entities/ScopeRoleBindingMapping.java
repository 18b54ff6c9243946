/*
 * Holds one scope and its role bindings for JSON, built by Jackson through the annotated
 * constructor and written back out through the two annotated accessors.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

/** The role bindings on one scope: principal to role name to the role's resources. */
public class ScopeRoleBindingMapping {

  private final Scope scope;
  /**
   * Keyed first by principal string, then by role name; the innermost list holds that role's
   * resource patterns.
   */
  private final Map<String, Map<String, List<ResourcePattern>>> rolebindings;

  @JsonCreator
  public ScopeRoleBindingMapping(
      @JsonProperty("scope") Scope scope,
      @JsonProperty("rolebindings") Map<String, Map<String, List<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    this.rolebindings = rolebindings;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, Map<String, List<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }
}
