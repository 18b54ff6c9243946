/*
 * Jackson-bound request body with a list of Kafka AclBindings and the single Scope they are all
 * created on, as sent by MdsAclClient.createAcls. The creator maps the keys scope and aclBindings
 * onto the final fields.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.List;

import org.apache.kafka.common.acl.AclBinding;

/** ACLs to create on a scope. */
public class CreateAclsRequest {

  @JsonProperty("scope")
  public final Scope scope;

  @JsonProperty("aclBindings")
  public final List<AclBinding> aclBindings;

  @JsonCreator
  public CreateAclsRequest(@JsonProperty("scope") Scope scope,
                           @JsonProperty("aclBindings") List<AclBinding> aclBindings) {
    this.scope = scope;
    this.aclBindings = aclBindings;
  }
}
