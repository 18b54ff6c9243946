package io.confluent.rbacapi.services;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Who may read and change role bindings and ACLs. Administrators of a scope (super users and
 * SystemAdmin, which may do all on all) and the cluster roles that allow AlterAccess (UserAdmin)
 * may change every binding of the scope, and with DescribeAccess (also SecurityAdmin) read them.
 * A Resource role that allows AlterAccess or DescribeAccess (ResourceOwner) does so for the
 * resources that its patterns cover. Roles held through groups count.
 */
public class RoleBindingAccess {

  public static final Operation ALTER_ACCESS = new Operation("AlterAccess");
  public static final Operation DESCRIBE_ACCESS = new Operation("DescribeAccess");

  private static final ResourceType ALL_RESOURCE_TYPES = new ResourceType(AccessPolicy.ALL_RESOURCE_TYPES);

  private final Authorizer authorizer;
  private final AuthCache authCache;
  private final ClusterAccessProcessor clusterAccessProcessor;

  public RoleBindingAccess(Authorizer authorizer, AuthCache authCache) {
    this.authorizer = authorizer;
    this.authCache = authCache;
    this.clusterAccessProcessor = new ClusterAccessProcessor(authCache);
  }

  /** The authenticated caller, or User:ANONYMOUS when the MDS authenticates no one. */
  public static KafkaPrincipal caller(SecurityContext securityContext) {
    Principal principal = securityContext.getUserPrincipal();
    return principal == null ? KafkaPrincipal.ANONYMOUS
        : new KafkaPrincipal(KafkaPrincipal.USER_TYPE, principal.getName());
  }

  public boolean mayAlterCluster(KafkaPrincipal caller, Scope scope) {
    return mayOnCluster(caller, scope, ALTER_ACCESS);
  }

  public boolean mayDescribeCluster(KafkaPrincipal caller, Scope scope) {
    return mayOnCluster(caller, scope, DESCRIBE_ACCESS);
  }

  public boolean mayAlter(KafkaPrincipal caller, Scope scope, ResourcePattern resource) {
    return mayAlterCluster(caller, scope) || covered(caller, scope, resource, ALTER_ACCESS);
  }

  public boolean mayDescribe(KafkaPrincipal caller, Scope scope, ResourcePattern resource) {
    return mayDescribeCluster(caller, scope) || covered(caller, scope, resource, DESCRIBE_ACCESS);
  }

  /** True if the caller may read the bindings of the scope, or of some resources in it. */
  public boolean mayDescribeAny(KafkaPrincipal caller, Scope scope) {
    // Any single resource whose access holds DescribeAccess is enough, even if the caller has no
    // cluster-wide access.
    return mayDescribeCluster(caller, scope) || clusterAccessProcessor.process(caller, scope)
        .getResourcesAccess().values().stream().anyMatch(access -> access.contains(DESCRIBE_ACCESS.name()));
  }

  public void checkAlterCluster(KafkaPrincipal caller, Scope scope) {
    check(mayAlterCluster(caller, scope), caller, scope);
  }

  public void checkDescribeCluster(KafkaPrincipal caller, Scope scope) {
    check(mayDescribeCluster(caller, scope), caller, scope);
  }

  public void checkAlter(KafkaPrincipal caller, Scope scope, Collection<ResourcePattern> resources) {
    // allMatch on an empty collection is true, so no resources means no ForbiddenException.
    check(resources.stream().allMatch(resource -> mayAlter(caller, scope, resource)), caller, scope);
  }

  public void check(boolean permitted, KafkaPrincipal caller, Scope scope) {
    if (!permitted) {
      // JAX-RS answers a ForbiddenException with HTTP 403.
      throw new ForbiddenException(caller + " is not permitted to do this on " + scope);
    }
  }

  private boolean mayOnCluster(KafkaPrincipal caller, Scope scope, Operation operation) {
    // The probe asks for every operation on every resource type and name of the scope, so only a
    // principal allowed all on all of the scope passes it.
    Action all = new Action(scope, ALL_RESOURCE_TYPES, ResourcePattern.WILDCARD_RESOURCE, Operation.ALL);
    // One action is sent, so the result list holds one entry. When the authorizer denies, the
    // roles from the processor are checked next.
    return authorizer.authorize(caller, AccessRule.WILDCARD_HOST, Collections.singletonList(all)).get(0)
        == AuthorizeResult.ALLOWED
        || clusterAccessProcessor.process(caller, scope).getClusterAccess().contains(operation.name());
  }

  /** True if a resource role of the caller that allows the operation covers the whole resource. */
  private boolean covered(KafkaPrincipal caller, Scope scope, ResourcePattern resource, Operation operation) {
    // Roles held through a group count like the caller's own. The set visits each principal once.
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(caller));
    principals.add(caller);
    for (KafkaPrincipal principal : principals) {
      for (RoleBinding binding : authCache.rbacRoleBindings(principal, Collections.singleton(scope))) {
        // A binding whose role name is not defined yields null and is skipped, not treated as an
        // error.
        Role role = authCache.rbacRoles().role(binding.role());
        if (role != null && role.accessPolicy().allows(resource.resourceType(), operation)
            && binding.resources().stream().anyMatch(owned -> covers(owned, resource))) {
          return true;
        }
      }
    }
    return false;
  }

  /** True if every resource that the requested pattern names is one that the owned pattern names. */
  private static boolean covers(ResourcePattern owned, ResourcePattern requested) {
    // An owned pattern never covers a resource of another type, even a wildcard one.
    if (!owned.resourceType().equals(requested.resourceType())) {
      return false;
    }
    // An owned literal "*" covers every request of the type. An owned literal "clicks" covers only
    // a literal "clicks" request, never a prefixed one.
    if (owned.patternType() == PatternType.LITERAL) {
      return owned.name().equals(ResourcePattern.WILDCARD_RESOURCE)
          || requested.patternType() == PatternType.LITERAL && owned.name().equals(requested.name());
    }
    // An owned prefix "app-" covers literal "app-clicks" and prefixed "app-x". Any other owned
    // pattern type covers nothing.
    return owned.patternType() == PatternType.PREFIXED && requested.name().startsWith(owned.name());
  }
}
