/*
 * The Jackson-mapped request body for deleting ACLs: one scope with a collection of binding
 * filters, under scope and aclBindingFilters. The collection is stored as given, not copied, so
 * later changes by the caller show in the request.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collection;

import org.apache.kafka.common.acl.AclBindingFilter;

/** Filters of the ACLs to delete on a scope. */
public class DeleteAclsRequest {

  @JsonProperty("scope")
  public final Scope scope;

  @JsonProperty("aclBindingFilters")
  public final Collection<AclBindingFilter> aclBindingFilters;

  @JsonCreator
  public DeleteAclsRequest(@JsonProperty("scope") Scope scope,
                           @JsonProperty("aclBindingFilters") Collection<AclBindingFilter> aclBindingFilters) {
    this.scope = scope;
    this.aclBindingFilters = aclBindingFilters;
  }
}
