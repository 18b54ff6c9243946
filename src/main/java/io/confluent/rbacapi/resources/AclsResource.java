package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.validation.ValidationUtil;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeHolder;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult.FilterResult;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;

import static io.confluent.rbacapi.utils.Futures.await;

/** Centralized ACLs: create, describe and delete ACLs on a scope. */
@Path("/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AclsResource {

  private final AuthCache authCache;
  private final AuthWriter authWriter;

  public AclsResource(AuthCache authCache, AuthWriter authWriter) {
    this.authCache = authCache;
    this.authWriter = authWriter;
  }

  @POST
  @Path("acls")
  public void createAcl(CreateAclRequest request)
      throws ExecutionException, TimeoutException, InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    await(authWriter.createAcls(request.scope, request.aclBinding));
  }

  /** Creates each ACL; answers the errors of those that failed, empty when all were created. */
  @POST
  @Path("acls:batch")
  public List<String> createAcls(CreateAclsRequest request) throws InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    List<String> errors = new ArrayList<>();
    for (AclBinding aclBinding : request.aclBindings) {
      try {
        await(authWriter.createAcls(request.scope, aclBinding));
      } catch (ExecutionException | TimeoutException e) {
        errors.add(aclBinding + ": " + e.getMessage());
      }
    }
    return errors;
  }

  @POST
  @Path("acls:search")
  public List<AclBinding> describeAcls(AclFilter request) {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    List<AclBinding> aclBindings = new ArrayList<>();
    authCache.aclRules(request.scope).forEach((pattern, rules) -> rules.forEach(rule -> {
      AclBinding aclBinding = new AclBinding(ResourcePattern.to(pattern), AclRule.accessControlEntry(rule));
      if (request.aclBindingFilter.matches(aclBinding)) {
        aclBindings.add(aclBinding);
      }
    }));
    return aclBindings;
  }

  @DELETE
  @Path("acls")
  public List<AclBinding> deleteAcls(AclFilter request)
      throws ExecutionException, TimeoutException, InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    return new ArrayList<>(await(authWriter.deleteAcls(request.scope, request.aclBindingFilter, p -> true)));
  }

  @DELETE
  @Path("acls:batch")
  public DeleteAclsResult deleteAcls(DeleteAclsRequest request) throws InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    Map<AclBindingFilter, FilterResult> results = new HashMap<>();
    for (AclBindingFilter filter : request.aclBindingFilters) {
      try {
        results.put(filter, new FilterResult(true, await(authWriter.deleteAcls(request.scope, filter, p -> true)), null));
      } catch (ExecutionException | TimeoutException e) {
        results.put(filter, new FilterResult(false, null, e.getMessage()));
      }
    }
    return new DeleteAclsResult(results);
  }
}
