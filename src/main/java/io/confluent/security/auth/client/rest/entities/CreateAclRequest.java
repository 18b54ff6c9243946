/*
 * Jackson-bound request body that pairs one Kafka AclBinding with the Scope it is created on. The
 * @JsonCreator constructor maps the JSON keys scope and aclBinding onto the public final fields.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBinding;

/** An ACL to create on a scope. */
public class CreateAclRequest {

  @JsonProperty("scope")
  public final Scope scope;

  @JsonProperty("aclBinding")
  public final AclBinding aclBinding;

  @JsonCreator
  public CreateAclRequest(@JsonProperty("scope") Scope scope,
                          @JsonProperty("aclBinding") AclBinding aclBinding) {
    this.scope = scope;
    this.aclBinding = aclBinding;
  }
}
