/*
 * JAX-RS resource for ACLs kept per scope. Each endpoint first validates the request's scope, then
 * checks the caller's rights through RoleBindingAccess, and either reads ACL rules from AuthCache
 * or writes them with AuthWriter, blocking on the returned futures through await. The caller is
 * the principal that the authentication filter put into the injected SecurityContext. Single-item
 * endpoints let write failures propagate to the exception mappers, while the batch endpoints
 * collect per-item failures into their reply.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.services.RoleBindingAccess;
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
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

import static io.confluent.rbacapi.utils.Futures.await;

/** Centralized ACLs: create, describe and delete ACLs on a scope. */
@Path("/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AclsResource {

  private final AuthCache authCache;
  private final AuthWriter authWriter;
  private final RoleBindingAccess access;

  /**
   * Injected by JAX-RS and read only through caller().
   */
  @Context
  private SecurityContext securityContext;

  public AclsResource(AuthCache authCache, AuthWriter authWriter, RoleBindingAccess access) {
    this.authCache = authCache;
    this.authWriter = authWriter;
    this.access = access;
  }

  @POST
  @Path("acls")
  public void createAcl(CreateAclRequest request)
      throws ExecutionException, TimeoutException, InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    // The access check runs before the write, so when it throws, nothing is written.
    checkAlter(request.scope, request.aclBinding);
    await(authWriter.createAcls(request.scope, request.aclBinding));
  }

  /** Creates each ACL; answers the errors of those that failed, empty when all were created. */
  @POST
  @Path("acls:batch")
  public List<String> createAcls(CreateAclsRequest request) throws InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    // Every binding is checked before any is written, so one forbidden binding rejects the whole
    // batch instead of leaving it half applied.
    request.aclBindings.forEach(aclBinding -> checkAlter(request.scope, aclBinding));
    List<String> errors = new ArrayList<>();
    // Writes run one at a time. A failed or timed-out write is recorded as "binding: message" and
    // the rest continue, so two failures out of five give a two-element list. InterruptedException
    // still ends the request.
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
    // Rules are read per resource pattern and each becomes a Kafka AclBinding. A binding is
    // returned only if it matches the filter and the caller may describe its pattern, so ACLs the
    // caller may not see are left out rather than rejected.
    authCache.aclRules(request.scope).forEach((pattern, rules) -> rules.forEach(rule -> {
      AclBinding aclBinding = new AclBinding(ResourcePattern.to(pattern), AclRule.accessControlEntry(rule));
      if (request.aclBindingFilter.matches(aclBinding) && access.mayDescribe(caller(), request.scope, pattern)) {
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
    // The caller's rights are not checked here; they are passed to the writer as a per-pattern
    // predicate. The result is copied into a list for the JSON reply.
    return new ArrayList<>(await(authWriter.deleteAcls(request.scope, request.aclBindingFilter, alterable(request.scope))));
  }

  @DELETE
  @Path("acls:batch")
  public DeleteAclsResult deleteAcls(DeleteAclsRequest request) throws InterruptedException {
    ValidationUtil.validate(new ScopeHolder(request.scope));
    Map<AclBindingFilter, FilterResult> results = new HashMap<>();
    // Each filter gets its own entry, and later filters are still tried after a failure. A failure
    // is recorded as false with no bindings and the message. Equal filters share one map key, so
    // the last result for a repeated filter wins.
    for (AclBindingFilter filter : request.aclBindingFilters) {
      try {
        results.put(filter, new FilterResult(true, await(authWriter.deleteAcls(request.scope, filter, alterable(request.scope))), null));
      } catch (ExecutionException | TimeoutException e) {
        results.put(filter, new FilterResult(false, null, e.getMessage()));
      }
    }
    return new DeleteAclsResult(results);
  }

  /** ACLs are changed by who may change the role bindings of their resource. */
  private void checkAlter(Scope scope, AclBinding aclBinding) {
    // The Kafka pattern is converted with ResourcePattern.from, and the check is given a
    // single-element set.
    access.checkAlter(caller(), scope, Collections.singleton(ResourcePattern.from(aclBinding.pattern())));
  }

  private Predicate<ResourcePattern> alterable(Scope scope) {
    // The caller is resolved once, while the request's context is at hand, and captured by the
    // predicate.
    KafkaPrincipal caller = caller();
    return pattern -> access.mayAlter(caller, scope, pattern);
  }

  private KafkaPrincipal caller() {
    return RoleBindingAccess.caller(securityContext);
  }
}
