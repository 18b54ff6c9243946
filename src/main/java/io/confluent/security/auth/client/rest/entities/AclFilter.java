/*
 * A Jackson-mapped pair of a scope and a Kafka ACL binding filter, written under scope and
 * aclBindingFilter, that selects ACLs to describe; neither field is checked, so either may be
 * null.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBindingFilter;

/** The ACLs on a scope that a filter selects, to describe or delete. */
public class AclFilter {

  @JsonProperty("scope")
  public final Scope scope;

  @JsonProperty("aclBindingFilter")
  public final AclBindingFilter aclBindingFilter;

  @JsonCreator
  public AclFilter(@JsonProperty("scope") Scope scope,
                   @JsonProperty("aclBindingFilter") AclBindingFilter aclBindingFilter) {
    this.scope = scope;
    this.aclBindingFilter = aclBindingFilter;
  }
}
