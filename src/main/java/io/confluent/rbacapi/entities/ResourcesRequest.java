/*
 * JSON request body pairing one scope with a list of resource patterns. Both fields are public and
 * final and are set only by the @JsonCreator constructor, so Jackson reads and writes them as
 * scope and resourcePatterns.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;

/** A scope and the resources within it that a resource role binding applies to. */
public class ResourcesRequest {

  @JsonProperty("scope")
  public final Scope scope;

  @JsonProperty("resourcePatterns")
  public final List<ResourcePattern> resourcePatterns;

  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") Scope scope,
                          @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns = resourcePatterns;
  }
}
