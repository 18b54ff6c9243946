/*
 * REST endpoints for a principal's role bindings. Each endpoint validates its path and body,
 * checks the caller's rights through RoleBindingAccess, then either writes through AuthWriter and
 * blocks until the write completes, or reads the AuthCache. Role-name and visibility lookups go
 * through RoleBindingProcessing, which also counts the principal's group bindings. A caller may
 * read its own bindings without a describe check.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.entities.VisibilityResponse.ClusterVisibility;
import io.confluent.rbacapi.services.RoleBindingAccess;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.ValidationUtil;
import io.confluent.rbacapi.validation.ValidationUtil.PatternTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.PrincipalHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ResourcePatternHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ResourceTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.RoleHolder;
import io.confluent.rbacapi.validation.ValidationUtil.RoleResourceTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeResourceTypeHolder;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

import static io.confluent.rbacapi.utils.Futures.await;

/** Adds, removes and reads the role bindings of a principal. */
@Path("/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RoleBindingsResource {

  /**
   * Read side: role definitions and current bindings, also used for access decisions.
   */
  private final AuthCache authCache;
  /**
   * Write side; each returned future is awaited so the request answers only after the change is
   * done.
   */
  private final AuthWriter authWriter;
  private final RoleBindingAccess access;
  private final RoleBindingProcessing processing;

  /**
   * Injected by JAX-RS per request; caller() derives the acting principal from it.
   */
  @Context
  private SecurityContext securityContext;

  public RoleBindingsResource(AuthCache authCache, AuthWriter authWriter, RoleBindingAccess access) {
    this.authCache = authCache;
    this.authWriter = authWriter;
    this.access = access;
    this.processing = new RoleBindingProcessing(authCache);
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}")
  public void addClusterRole(@PathParam("principal") String principal,
                             @PathParam("roleName") String roleName,
                             Scope scope)
      throws ExecutionException, TimeoutException, InterruptedException {
    // Validation runs before any access check or write.
    ValidationUtil.validate(new PrincipalHolder(principal), new RoleHolder(roleName), new ScopeHolder(scope));
    // Adding a cluster role needs alter rights on the whole scope.
    access.checkAlterCluster(caller(), scope);
    await(authWriter.addClusterRoleBinding(SecurityUtils.parseKafkaPrincipal(principal), roleName, scope));
  }

  @DELETE
  @Path("principals/{principal}/roles/{roleName}")
  public void removeRole(@PathParam("principal") String principal,
                         @PathParam("roleName") String roleName,
                         Scope scope)
      throws ExecutionException, TimeoutException, InterruptedException {
    ValidationUtil.validate(new PrincipalHolder(principal), new RoleHolder(roleName), new ScopeHolder(scope));
    KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
    // A cluster-level role needs cluster alter rights; otherwise the caller needs alter rights on
    // the resources the binding holds in that scope, gathered before removal.
    if (authCache.rbacRoles().role(roleName).accessPolicy().isClusterLevel()) {
      access.checkAlterCluster(caller(), scope);
    } else {
      access.checkAlter(caller(), scope, resources(kafkaPrincipal, roleName, scope));
    }
    await(authWriter.removeRoleBinding(kafkaPrincipal, roleName, scope));
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public void addResources(@PathParam("principal") String principal,
                           @PathParam("roleName") String roleName,
                           ResourcesRequest request)
      throws ExecutionException, TimeoutException, InterruptedException {
    validate(principal, roleName, request);
    String scopeType = authCache.rbacRoles().role(roleName).accessPolicy().scopeType();
    // Roles whose policy scope type is the cluster scope take no resources, so the request is
    // rejected before any access check.
    if (AccessPolicy.CLUSTER_SCOPE.equals(scopeType)) {
      throw new InvalidRequestException(
          "Resources cannot be specified for role " + roleName + " with scope type " + scopeType);
    }
    access.checkAlter(caller(), request.scope, request.resourcePatterns);
    await(authWriter.addResourceRoleBinding(SecurityUtils.parseKafkaPrincipal(principal), roleName,
        request.scope, request.resourcePatterns));
  }

  @DELETE
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public void removeResources(@PathParam("principal") String principal,
                              @PathParam("roleName") String roleName,
                              ResourcesRequest request)
      throws ExecutionException, TimeoutException, InterruptedException {
    validate(principal, roleName, request);
    access.checkAlter(caller(), request.scope, request.resourcePatterns);
    // Each pattern becomes a filter of the same type, name and pattern type, so the removal
    // targets exactly the listed patterns.
    List<ResourcePatternFilter> filters = request.resourcePatterns.stream()
        .map(p -> new ResourcePatternFilter(p.resourceType(), p.name(), p.patternType()))
        .collect(Collectors.toList());
    await(authWriter.removeResourceRoleBinding(SecurityUtils.parseKafkaPrincipal(principal), roleName,
        request.scope, filters));
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}/resources")
  public List<ResourcePattern> roleResources(@PathParam("principal") String principal,
                                             @PathParam("roleName") String roleName,
                                             Scope scope) {
    ValidationUtil.validate(new PrincipalHolder(principal), new RoleHolder(roleName), new ScopeHolder(scope));
    KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
    KafkaPrincipal caller = caller();
    // A principal asking about itself gets every resource; another caller gets only those it may
    // describe.
    return resources(kafkaPrincipal, roleName, scope).stream()
        .filter(resource -> caller.equals(kafkaPrincipal) || access.mayDescribe(caller, scope, resource))
        .collect(Collectors.toList());
  }

  @POST
  @Path("lookup/principals/{principal}/roleNames")
  public List<String> roleNames(@PathParam("principal") String principal, Scope scope) {
    ValidationUtil.validate(new PrincipalHolder(principal), new ScopeHolder(scope));
    KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
    checkSelfOrDescribe(kafkaPrincipal, scope);
    // Role names from the principal's own and group bindings, deduplicated and sorted, e.g.
    // bindings of roles B, A, B give [A, B].
    return processing.bindingsWithGroups(kafkaPrincipal, Collections.singleton(scope)).stream()
        .map(RoleBinding::role)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  @POST
  @Path("lookup/principals/{principal}/visibility")
  public List<VisibilityResponse> visibility(@PathParam("principal") String principal,
                                             List<VisibilityRequest> requests) {
    ValidationUtil.validate(new PrincipalHolder(principal));
    KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
    // Every Kafka cluster is checked before any answer is built, so one failed check fails the
    // whole request.
    requests.forEach(request -> checkSelfOrDescribe(kafkaPrincipal, Scope.kafkaClusterScope(request.kafkaClusterId)));
    return requests.stream().map(request -> new VisibilityResponse(
        visibility(kafkaPrincipal, request.kafkaClusterId, null, request.kafkaClusterId),
        visibility(kafkaPrincipal, request.kafkaClusterId, ClusterType.CONNECT_CLUSTER, request.connectClusterIds),
        visibility(kafkaPrincipal, request.kafkaClusterId, ClusterType.SCHEMA_REGISTRY_CLUSTER,
            request.schemaRegistryClusterIds),
        visibility(kafkaPrincipal, request.kafkaClusterId, ClusterType.KSQL_CLUSTER, request.ksqlClusterIds)))
        .collect(Collectors.toList());
  }

  private List<ClusterVisibility> visibility(KafkaPrincipal principal, String kafkaClusterId,
                                             ClusterType clusterType, List<String> clusterIds) {
    return clusterIds.stream()
        .map(id -> visibility(principal, kafkaClusterId, clusterType, id))
        .collect(Collectors.toList());
  }

  /** A cluster is visible to a principal that has a role binding on it, itself or by a group. */
  private ClusterVisibility visibility(KafkaPrincipal principal, String kafkaClusterId,
                                       ClusterType clusterType, String clusterId) {
    // E.g. a Connect id adds the Connect scope key with that id under the Kafka cluster; a null
    // type leaves just the Kafka cluster.
    Scope.Builder scopeBuilder = new Scope.Builder().withKafkaCluster(kafkaClusterId);
    if (clusterType != null) {
      scopeBuilder.withCluster(clusterType.scopeKey(), clusterId);
    }
    return new ClusterVisibility(clusterId,
        !processing.bindingsWithGroups(principal, Collections.singleton(scopeBuilder.build())).isEmpty());
  }

  /** The resources of the principal's binding of the role, sorted. */
  private Set<ResourcePattern> resources(KafkaPrincipal principal, String roleName, Scope scope) {
    // The TreeSet orders patterns by their natural order and drops a pattern repeated across
    // bindings of the same role.
    Set<ResourcePattern> resources = new TreeSet<>();
    authCache.rbacRoleBindings(principal, Collections.singleton(scope)).stream()
        .filter(binding -> binding.role().equals(roleName))
        .forEach(binding -> resources.addAll(binding.resources()));
    return resources;
  }

  /** A principal may read its own role bindings; others need DescribeAccess on the scope. */
  private void checkSelfOrDescribe(KafkaPrincipal principal, Scope scope) {
    KafkaPrincipal caller = caller();
    // Reading one's own bindings needs no describe check.
    if (!caller.equals(principal)) {
      access.checkDescribeCluster(caller, scope);
    }
  }

  private KafkaPrincipal caller() {
    return RoleBindingAccess.caller(securityContext);
  }

  private void validate(String principal, String roleName, ResourcesRequest request) {
    // The scope is read null-safely, so ScopeHolder reports a body without a scope.
    Scope scope = request == null ? null : request.scope;
    ValidationUtil.validate(new PrincipalHolder(principal), new RoleHolder(roleName), new ScopeHolder(scope));
    // Each pattern's type, pattern type, fit with the role, fit with the scope and the pattern
    // itself are validated.
    for (ResourcePattern pattern : request.resourcePatterns) {
      ValidationUtil.validate(new ResourceTypeHolder(pattern.resourceType()),
          new PatternTypeHolder(pattern.patternType()),
          new RoleResourceTypeHolder(roleName, pattern.resourceType().name()),
          new ScopeResourceTypeHolder(scope, pattern.resourceType()),
          new ResourcePatternHolder(pattern));
    }
  }
}
