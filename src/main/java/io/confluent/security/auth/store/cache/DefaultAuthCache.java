/*
 * Keeps every entry of the auth store in one concurrent map keyed by AuthKey subtypes. get, put
 * and remove give writers such as InMemoryAuthWriter and LdapGroupManager raw access. Each
 * AuthCache view scans all entries, filters them by key type, and builds a new collection on every
 * call. Reads can run while other threads write.
 */
package io.confluent.security.auth.store.cache;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.AuthKey;
import io.confluent.security.auth.store.data.AuthValue;
import io.confluent.security.auth.store.data.GroupKey;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.auth.store.data.UserKey;
import io.confluent.security.auth.store.data.UserValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** An in-memory auth cache: the entries of the auth store by key, and the views read from them. */
public class DefaultAuthCache implements AuthCache {

  private final RbacRoles rbacRoles;
  /**
   * ConcurrentHashMap lets the LDAP thread and the writers update entries while views scan. Its
   * iteration is weakly consistent, and it rejects null keys and values with NullPointerException.
   */
  private final Map<AuthKey, AuthValue> entries = new ConcurrentHashMap<>();

  public DefaultAuthCache(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  public AuthValue get(AuthKey key) {
    return entries.get(key);
  }

  public void put(AuthKey key, AuthValue value) {
    entries.put(key, value);
  }

  public void remove(AuthKey key) {
    entries.remove(key);
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    UserValue value = (UserValue) entries.get(new UserKey(userPrincipal));
    // An unknown user gives an empty set.
    return value == null ? Collections.emptySet() : value.groups();
  }

  @Override
  public Set<KafkaPrincipal> users() {
    return keys(UserKey.class).stream().map(UserKey::principal).collect(Collectors.toSet());
  }

  @Override
  public Set<KafkaPrincipal> allGroups() {
    // This gives the same result as mapping keys(GroupKey.class) to principals: every group known,
    // with or without members.
    return entries.keySet().stream()
        .filter(key -> key instanceof GroupKey)
        .map(key -> ((GroupKey) key).principal())
        .collect(Collectors.toSet());
  }

  /** Returns the keys of the entries of the given type. */
  public <K extends AuthKey> Set<K> keys(Class<K> keyType) {
    // isInstance also accepts subclasses of keyType.
    return entries.keySet().stream().filter(keyType::isInstance).map(keyType::cast)
        .collect(Collectors.toSet());
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    // Only bindings made directly to this principal are matched; bindings of its groups are not
    // included.
    return roleBindings(key -> key.principal().equals(principal) && scopes.contains(key.scope()));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Scope scope) {
    return roleBindings(key -> key.scope().equals(scope));
  }

  @Override
  public Set<Scope> rbacScopes() {
    // These are the scopes that hold at least one role binding.
    return roleBindings(key -> true).stream().map(RoleBinding::scope).collect(Collectors.toSet());
  }

  @Override
  public Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope) {
    // A new map with copied rule sets is built per call, and patterns with no rules are left out.
    Map<ResourcePattern, Set<AccessRule>> rules = new HashMap<>();
    entries.forEach((key, value) -> {
      if (key instanceof AclBindingKey && ((AclBindingKey) key).scope().equals(scope)) {
        Set<AccessRule> patternRules = new HashSet<>(((AclBindingValue) value).aclRules());
        if (!patternRules.isEmpty()) {
          rules.put(((AclBindingKey) key).resourcePattern(), patternRules);
        }
      }
    });
    return rules;
  }

  private Set<RoleBinding> roleBindings(Predicate<RoleBindingKey> filter) {
    Set<RoleBinding> bindings = new HashSet<>();
    entries.forEach((key, value) -> {
      if (key instanceof RoleBindingKey && filter.test((RoleBindingKey) key)) {
        RoleBindingKey bindingKey = (RoleBindingKey) key;
        // A new RoleBinding is built from each key and value on every call.
        bindings.add(new RoleBinding(bindingKey.principal(), bindingKey.role(), bindingKey.scope(),
            ((RoleBindingValue) value).resources()));
      }
    });
    return bindings;
  }
}
