/*
 * Jackson-bound answer to an ACL deletion. For each AclBindingFilter it holds a FilterResult,
 * which carries either the deleted bindings or an error message. Both types are built through
 * @JsonCreator constructors, so deserialization sets the final fields directly.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;

/** What deleting ACLs did, per filter of a {@link DeleteAclsRequest}. */
public class DeleteAclsResult {

  @JsonProperty("resultMap")
  public final Map<AclBindingFilter, FilterResult> resultMap;

  @JsonCreator
  public DeleteAclsResult(@JsonProperty("resultMap") Map<AclBindingFilter, FilterResult> resultMap) {
    this.resultMap = resultMap;
  }

  /** The ACLs that one filter deleted, or the error that stopped it. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class FilterResult {
    /**
     * With NON_NULL on the class, a null aclBindings or errorMessage is left out of the JSON. The
     * primitive success flag is always written.
     */
    @JsonProperty("success")
    public final boolean success;

    @JsonProperty("aclBindings")
    public final Collection<AclBinding> aclBindings;

    @JsonProperty("errorMessage")
    public final String errorMessage;

    @JsonCreator
    public FilterResult(@JsonProperty("success") boolean success,
                        @JsonProperty("aclBindings") Collection<AclBinding> aclBindings,
                        @JsonProperty("errorMessage") String errorMessage) {
      this.success = success;
      this.aclBindings = aclBindings;
      this.errorMessage = errorMessage;
    }
  }
}
