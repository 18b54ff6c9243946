/*
 * Read-only lookups over the RBAC data in AuthCache. Most endpoints take a principal from the path
 * and a scope from the body, validate both, and then require the caller to be that principal or to
 * have cluster describe rights on the scope before answering. Role bindings are gathered through
 * RoleBindingProcessing, which includes those of the principal's groups, and are shaped into
 * sorted maps and lists so that replies come in a stable order. Per-resource visibility and the
 * right to change bindings come from RoleBindingAccess.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.services.ClusterAccessProcessor;
import io.confluent.rbacapi.services.RoleBindingAccess;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.ValidationUtil;
import io.confluent.rbacapi.validation.ValidationUtil.PrincipalHolder;
import io.confluent.rbacapi.validation.ValidationUtil.RoleHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeHolder;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/** Lookups of role bindings, principals, managed clusters, operation guidelines, users and groups. */
@Path("/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LookupResource {

  /**
   * guidelines() tests membership with contains, which uses Operation.equals.
   */
  private static final List<Operation> GUIDELINE_OPERATIONS =
      Arrays.asList(new Operation("Create"), RoleBindingAccess.ALTER_ACCESS);
  /** Scopes by Kafka cluster id, then by sub-cluster id, the Kafka cluster first. */
  private static final Comparator<Scope> SCOPE_ORDER = Comparator
      .comparing((Scope scope) -> String.valueOf(scope.kafkaClusterId()))
      .thenComparing(scope -> Scope.KAFKA_CLUSTER_TYPE.equals(scope.clusterType())
          ? "" : scope.clusters().get(scope.clusterType()));

  private final AuthCache authCache;
  private final RoleBindingAccess access;
  private final RoleBindingProcessing processing;
  private final ClusterAccessProcessor clusterAccessProcessor;

  /**
   * Injected by JAX-RS. It holds the caller set by the authentication filter and is read through
   * RoleBindingAccess.caller.
   */
  @Context
  private SecurityContext securityContext;

  public LookupResource(AuthCache authCache, RoleBindingAccess access) {
    this.authCache = authCache;
    this.access = access;
    // Both helpers are built over the same cache, so they see the same data as the direct cache
    // reads here.
    this.processing = new RoleBindingProcessing(authCache);
    this.clusterAccessProcessor = new ClusterAccessProcessor(authCache);
  }

  /** The principals (users and groups, sorted) that hold the role on the scope. */
  @POST
  @Path("lookup/role/{roleName}")
  public List<String> principalsWithRole(@PathParam("roleName") String roleName, Scope scope) {
    // A null type and name mean that no resource filter is applied.
    return principalsWithRole(roleName, scope, null, null);
  }

  /** The principals that hold the role on the scope for a resource of the type and name. */
  @POST
  @Path("lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(@PathParam("roleName") String roleName,
                                                   @PathParam("resourceType") String resourceType,
                                                   @PathParam("resourceName") String resourceName,
                                                   Scope scope) {
    return principalsWithRole(roleName, scope, new ResourceType(resourceType), resourceName);
  }

  /** The principal's own roles and those of its groups on the scope, by principal and role. */
  @POST
  @Path("lookup/principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> resources(@PathParam("principal") String principal,
                                                                   Scope scope) {
    // Validation comes before the access check, so a malformed principal or scope fails before any
    // rights are looked at.
    KafkaPrincipal kafkaPrincipal = validatedPrincipal(principal, scope);
    checkSelfOrDescribe(kafkaPrincipal, scope);
    return byPrincipalAndRole(processing.bindingsWithGroups(kafkaPrincipal, Collections.singleton(scope)));
  }

  /** The role bindings of the principal and its groups on each scope that has some, or one type. */
  @GET
  @Path("lookup/rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindings(@PathParam("principal") String principal,
                                                    @QueryParam("clusterType") ClusterType clusterType) {
    ValidationUtil.validate(new PrincipalHolder(principal));
    KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
    List<ScopeRoleBindingMapping> mappings = new ArrayList<>();
    // Scopes are visited in SCOPE_ORDER: Kafka cluster "a" comes before "b", and within a cluster
    // the Kafka scope, whose sort key is "", comes before its sub-clusters. The reply keeps that
    // order.
    for (Scope scope : sorted(authCache.rbacScopes())) {
      // A missing clusterType query parameter keeps every type.
      if (clusterType != null && ClusterType.of(scope) != clusterType) {
        continue;
      }
      Set<RoleBinding> bindings = processing.bindingsWithGroups(kafkaPrincipal, Collections.singleton(scope));
      // Rights are checked only for scopes that have bindings, and a failed check ends the whole
      // request instead of skipping that scope.
      if (!bindings.isEmpty()) {
        checkSelfOrDescribe(kafkaPrincipal, scope);
        mappings.add(new ScopeRoleBindingMapping(scope, byPrincipalAndRole(bindings)));
      }
    }
    return mappings;
  }

  /** The role bindings of the principal and its groups on the scope; an empty scope if none. */
  @POST
  @Path("lookup/rolebindings/principal/{principal}")
  public ScopeRoleBindingMapping rolebindings(@PathParam("principal") String principal, Scope scope) {
    KafkaPrincipal kafkaPrincipal = validatedPrincipal(principal, scope);
    checkSelfOrDescribe(kafkaPrincipal, scope);
    Set<RoleBinding> bindings = processing.bindingsWithGroups(kafkaPrincipal, Collections.singleton(scope));
    // With no bindings, the reply names the root scope rather than the requested one, together
    // with an empty map.
    return new ScopeRoleBindingMapping(bindings.isEmpty() ? Scope.ROOT_SCOPE : scope, byPrincipalAndRole(bindings));
  }

  /**
   * The role bindings on the scope that the principal may see, each marked with whether it may
   * change it: cluster role bindings with DescribeAccess on the scope, resource role bindings on
   * the resources that it may describe.
   */
  @POST
  @Path("lookup/managed/principal/{principal}/resources")
  public ManagedRoleBindings managedResources(@PathParam("principal") String principal,
                                              @QueryParam("resourceType") String resourceType,
                                              Scope scope) {
    KafkaPrincipal kafkaPrincipal = validatedPrincipal(principal, scope);
    checkSelfOrDescribe(kafkaPrincipal, scope);
    // Cluster rights are worked out once, for the principal being looked up rather than the
    // caller, and applied to every cluster-level binding.
    boolean describeCluster = access.mayDescribeCluster(kafkaPrincipal, scope);
    boolean alterCluster = access.mayAlterCluster(kafkaPrincipal, scope);
    ManagedRoleBindings managed = new ManagedRoleBindings(scope);
    // Bindings are sorted by principal, then role. A binding whose role the cache doesn't know is
    // skipped.
    for (RoleBinding binding : sortedBindings(authCache.rbacRoleBindings(scope))) {
      Role role = authCache.rbacRoles().role(binding.role());
      if (role == null) {
        continue;
      }
      // Cluster-level roles are listed whole when the principal may describe the cluster, and
      // their resources are not examined; otherwise they are left out.
      if (role.accessPolicy().isClusterLevel()) {
        if (describeCluster) {
          managed.add(binding.principal(), new ManagedClusterBinding(binding.role(), alterCluster));
        }
        continue;
      }
      // Each resource of a resource-level binding is judged on its own. The resourceType filter is
      // compared case-sensitively with the type's name().
      for (ResourcePattern resource : binding.resources()) {
        if ((resourceType == null || resource.resourceType().name().equals(resourceType))
            && access.mayDescribe(kafkaPrincipal, scope, resource)) {
          managed.add(binding.principal(), new ManagedResourceBinding(binding.role(), resource,
              access.mayAlter(kafkaPrincipal, scope, resource)));
        }
      }
    }
    return managed;
  }

  /** The scopes with role bindings on which the principal may see some role bindings. */
  @GET
  @Path("lookup/managed/clusters/principal/{principal}")
  public List<Scope> managedClusters(@PathParam("principal") String principal,
                                     @QueryParam("clusterType") ClusterType clusterType) {
    ValidationUtil.validate(new PrincipalHolder(principal));
    KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
    // Unlike the other lookups, only the principal itself may list its managed clusters. check is
    // given the root scope because no scope is named.
    checkSelf(kafkaPrincipal);
    // A scope is kept when it matches the optional cluster type and mayDescribeAny allows the
    // principal there.
    return sorted(authCache.rbacScopes()).stream()
        .filter(scope -> clusterType == null || ClusterType.of(scope) == clusterType)
        .filter(scope -> access.mayDescribeAny(kafkaPrincipal, scope))
        .collect(Collectors.toList());
  }

  @POST
  @Path("lookup/managed/clusters/principal/{principal}/access")
  public ClusterAccessInfo clusterAccess(@PathParam("principal") String principal, Scope scope) {
    // Uses the same validation and self-or-describe check as the other scope lookups, then leaves
    // the work to ClusterAccessProcessor.
    KafkaPrincipal kafkaPrincipal = validatedPrincipal(principal, scope);
    checkSelfOrDescribe(kafkaPrincipal, scope);
    return clusterAccessProcessor.process(kafkaPrincipal, scope);
  }

  /** Where the principal may do the operation (Create or AlterAccess) on resources of the type. */
  @POST
  @Path("lookup/principal/{principal}/resourceType/{resourceType}/operation/{operation}")
  public OperationGuidelines guidelines(@PathParam("principal") String principal,
                                        @PathParam("resourceType") String resourceType,
                                        @PathParam("operation") String operation,
                                        Scope scope) {
    KafkaPrincipal kafkaPrincipal = validatedPrincipal(principal, scope);
    Operation guidelineOperation = new Operation(operation);
    // The operation is checked before the resource type, so an operation other than Create or
    // AlterAccess gives a 404 even when the type is also wrong.
    if (!GUIDELINE_OPERATIONS.contains(guidelineOperation)) {
      throw new NotFoundException("No guidelines for the operation " + operation);
    }
    ResourceType type = new ResourceType(resourceType);
    // A scope that ClusterType.of can't classify (null) and a type that its cluster type lacks
    // both throw IllegalArgumentException.
    if (ClusterType.of(scope) == null || !ClusterType.of(scope).resourceTypes().contains(type)) {
      throw new IllegalArgumentException("The scope has no resource type " + resourceType);
    }
    // Access is checked only after the argument checks have passed.
    checkSelfOrDescribe(kafkaPrincipal, scope);
    return processing.guidelines(processing.bindingsWithGroups(kafkaPrincipal, Collections.singleton(scope)),
        type, guidelineOperation);
  }

  /** The users ("user"), groups ("group") or both (groups first), sorted. */
  @POST
  @Path("lookup/usergroups")
  public List<String> userGroups(@QueryParam("type") String type, Scope scope) {
    ValidationUtil.validate(new ScopeHolder(scope));
    // Only null, "user" or "group" is accepted; anything else, even "User", gives a 400.
    if (type != null && !type.equals("user") && !type.equals("group")) {
      throw new BadRequestException("Invalid type " + type + ": user, group or none");
    }
    KafkaPrincipal caller = RoleBindingAccess.caller(securityContext);
    // Here it is the caller, not a named principal, that must be allowed to describe something in
    // the scope.
    access.check(access.mayDescribeAny(caller, scope), caller, scope);
    // Groups come before users, each sorted by string form. A type of "user" drops the groups, and
    // "group" drops the users.
    Stream<String> groups = "user".equals(type) ? Stream.empty()
        : authCache.allGroups().stream().map(KafkaPrincipal::toString).sorted();
    Stream<String> users = "group".equals(type) ? Stream.empty()
        : authCache.users().stream().map(KafkaPrincipal::toString).sorted();
    return Stream.concat(groups, users).collect(Collectors.toList());
  }

  private List<String> principalsWithRole(String roleName, Scope scope, ResourceType resourceType,
                                          String resourceName) {
    ValidationUtil.validate(new RoleHolder(roleName), new ScopeHolder(scope));
    access.checkDescribeCluster(RoleBindingAccess.caller(securityContext), scope);
    // The role is matched by exact name. With a resource filter, a binding qualifies when any of
    // its resources matches the type and name. distinct keeps a principal that appears in several
    // bindings only once.
    return authCache.rbacRoleBindings(scope).stream()
        .filter(binding -> binding.role().equals(roleName))
        .filter(binding -> resourceType == null
            || binding.resources().stream().anyMatch(resource -> resource.matches(resourceType, resourceName)))
        .map(binding -> binding.principal().toString())
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /** Principal name to role to the role's resources, sorted. */
  private static Map<String, Map<String, List<ResourcePattern>>> byPrincipalAndRole(Set<RoleBinding> bindings) {
    // The TreeMaps order principals and roles. The resource lists are then sorted by natural order
    // through sort(null), which needs ResourcePattern to be Comparable.
    Map<String, Map<String, List<ResourcePattern>>> result = new TreeMap<>();
    for (RoleBinding binding : bindings) {
      // A principal's own bindings and its groups' bindings land under different keys. Two
      // bindings with the same principal and role have their resources appended to one list, and
      // duplicates are kept.
      result.computeIfAbsent(binding.principal().toString(), principal -> new TreeMap<>())
          .computeIfAbsent(binding.role(), role -> new ArrayList<>())
          .addAll(binding.resources());
    }
    result.values().forEach(roles -> roles.values().forEach(resources -> resources.sort(null)));
    return result;
  }

  private static List<RoleBinding> sortedBindings(Set<RoleBinding> bindings) {
    // Sorted by principal string and then by role name, so ties between bindings keep no
    // guaranteed order.
    return bindings.stream()
        .sorted(Comparator.comparing((RoleBinding binding) -> binding.principal().toString())
            .thenComparing(RoleBinding::role))
        .collect(Collectors.toList());
  }

  private static List<Scope> sorted(Set<Scope> scopes) {
    return scopes.stream().sorted(SCOPE_ORDER).collect(Collectors.toList());
  }

  private KafkaPrincipal validatedPrincipal(String principal, Scope scope) {
    ValidationUtil.validate(new PrincipalHolder(principal), new ScopeHolder(scope));
    return SecurityUtils.parseKafkaPrincipal(principal);
  }

  /** A principal may look itself up; others need DescribeAccess on the scope. */
  private void checkSelfOrDescribe(KafkaPrincipal principal, Scope scope) {
    KafkaPrincipal caller = RoleBindingAccess.caller(securityContext);
    if (!caller.equals(principal)) {
      // A self-lookup skips the check; otherwise the caller needs cluster describe rights on the
      // scope.
      access.checkDescribeCluster(caller, scope);
    }
  }

  private void checkSelf(KafkaPrincipal principal) {
    KafkaPrincipal caller = RoleBindingAccess.caller(securityContext);
    // The check passes only when the caller is the named principal; the root scope is used because
    // this lookup spans every scope.
    access.check(caller.equals(principal), caller, Scope.ROOT_SCOPE);
  }
}
