package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Read access to the role bindings, ACLs and user groups that the auth store holds. */
public interface AuthCache {

  RbacRoles rbacRoles();

  /** Returns the groups of a user principal, empty if it has none. */
  Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal);

  /** Returns the users that are in some group. */
  Set<KafkaPrincipal> users();

  /** Returns every group, with or without members. */
  Set<KafkaPrincipal> allGroups();

  /** Returns the role bindings of exactly this principal on the given scopes. */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /** Returns every role binding on the given scope. */
  Set<RoleBinding> rbacRoleBindings(Scope scope);

  /** Returns the scopes that any role binding names. */
  Set<Scope> rbacScopes();

  /** Returns the ACL rules on the given scope, per resource pattern. */
  Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope);
}
