/*
 * Applies role-binding and ACL writes directly to a shared DefaultAuthCache and returns stages
 * that are already complete. Role bindings are keyed by principal, role and scope, with a set of
 * resource patterns. ACLs are keyed by resource pattern and scope, with a set of rules. Every
 * public method synchronizes on this writer, so read-modify-write steps such as merging resources
 * or deleting rules do not interleave with one another. The list forms run the single-item methods
 * once per element.
 */
package io.confluent.security.auth.store;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.AclDeleteResult.AclBindingDeleteResult;

/** Writes role bindings and ACLs straight into an in-memory auth cache. */
public class InMemoryAuthWriter implements AuthWriter {

  /**
   * This is the cache that the store exposes, so readers see each write as soon as the call
   * returns.
   */
  private final DefaultAuthCache authCache;

  public InMemoryAuthWriter(DefaultAuthCache authCache) {
    this.authCache = authCache;
  }

  @Override
  public synchronized CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role,
                                                                  Scope scope) {
    // A cluster binding is stored with no resources and replaces any existing value for the same
    // key, including its resources.
    authCache.put(new RoleBindingKey(principal, role, scope), new RoleBindingValue(Collections.emptyList()));
    return done();
  }

  @Override
  public synchronized CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role,
                                                                   Scope scope,
                                                                   Collection<ResourcePattern> resources) {
    RoleBindingKey key = new RoleBindingKey(principal, role, scope);
    // This is copied into a HashSet because resources() returns a read-only view. For example,
    // existing {A} plus new {B, A} gives {A, B}.
    Set<ResourcePattern> allResources = new HashSet<>(resources(key));
    allResources.addAll(resources);
    authCache.put(key, new RoleBindingValue(allResources));
    return done();
  }

  @Override
  public synchronized CompletionStage<Void> replaceResourceRoleBinding(KafkaPrincipal principal, String role,
                                                                       Scope scope,
                                                                       Collection<ResourcePattern> resources) {
    // The old resources are discarded. An empty collection leaves a binding with no resources
    // rather than removing it.
    authCache.put(new RoleBindingKey(principal, role, scope), new RoleBindingValue(resources));
    return done();
  }

  @Override
  public synchronized CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    // Removing a key that is not present changes nothing.
    authCache.remove(new RoleBindingKey(principal, role, scope));
    return done();
  }

  /** Removes the matching resources; a binding left with no resources is removed. */
  @Override
  public synchronized CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal principal, String role,
                                                                      Scope scope,
                                                                      Collection<ResourcePatternFilter> filters) {
    RoleBindingKey key = new RoleBindingKey(principal, role, scope);
    // A resource goes if any filter matches it. With {A, B} and a filter matching A, {B} is
    // stored. With filters matching both, or an empty or absent binding, the key is removed. With
    // no filters, nothing changes.
    Set<ResourcePattern> remaining = resources(key).stream()
        .filter(resource -> filters.stream().noneMatch(filter -> filter.matches(resource)))
        .collect(Collectors.toSet());
    if (remaining.isEmpty()) {
      authCache.remove(key);
    } else {
      authCache.put(key, new RoleBindingValue(remaining));
    }
    return done();
  }

  @Override
  public synchronized CompletionStage<Void> createAcls(Scope scope, AclBinding aclBinding) {
    // Rules for the same pattern and scope build up in one entry.
    AclBindingKey key = new AclBindingKey(ResourcePattern.from(aclBinding.pattern()), scope);
    AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
    // The old rules are copied into a new set, so the stored value is replaced rather than
    // changed, and the same rule added twice is kept once.
    Set<AclRule> rules = oldValue == null ? new HashSet<>() : new HashSet<>(oldValue.aclRules());
    rules.add(AclRule.from(aclBinding));
    authCache.put(key, new AclBindingValue(rules));
    return done();
  }

  @Override
  public synchronized Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Scope scope,
                                                                                List<AclBinding> aclBindings) {
    Map<AclBinding, CompletionStage<AclCreateResult>> results = new HashMap<>();
    // Each stage completes with SUCCESS. Equal bindings in the list share one map entry.
    aclBindings.forEach(aclBinding -> results.put(aclBinding,
        createAcls(scope, aclBinding).thenApply(none -> AclCreateResult.SUCCESS)));
    return results;
  }

  @Override
  public synchronized CompletionStage<Collection<AclBinding>> deleteAcls(Scope scope, AclBindingFilter filter,
                                                                         Predicate<ResourcePattern> resourceAccess) {
    Set<AclBinding> deleted = new HashSet<>();
    // aclRules builds a fresh map and fresh sets, so putting and removing cache entries inside
    // this loop does not disturb the iteration.
    for (Map.Entry<ResourcePattern, Set<AccessRule>> entry : authCache.aclRules(scope).entrySet()) {
      // A pattern that the caller may not access is skipped entirely, and none of its rules are
      // deleted or reported.
      if (!resourceAccess.test(entry.getKey())) {
        continue;
      }
      AclBindingKey key = new AclBindingKey(entry.getKey(), scope);
      // This copy is what gets trimmed, while the loop walks the original set.
      Set<AccessRule> remaining = new HashSet<>(entry.getValue());
      for (AccessRule rule : entry.getValue()) {
        // Each rule is rebuilt as a Kafka AclBinding, both to test it against the filter and to
        // report it as deleted.
        AclBinding aclBinding = new AclBinding(ResourcePattern.to(entry.getKey()), AclRule.accessControlEntry(rule));
        if (filter.matches(aclBinding)) {
          deleted.add(aclBinding);
          remaining.remove(rule);
        }
      }
      // A pattern left with no rules is removed rather than stored empty.
      if (remaining.isEmpty()) {
        authCache.remove(key);
      } else {
        authCache.put(key, new AclBindingValue(
            remaining.stream().map(rule -> (AclRule) rule).collect(Collectors.toList())));
      }
    }
    return CompletableFuture.completedFuture(deleted);
  }

  @Override
  public synchronized Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Scope scope, List<AclBindingFilter> filters, Predicate<ResourcePattern> resourceAccess) {
    Map<AclBindingFilter, CompletionStage<AclDeleteResult>> results = new HashMap<>();
    // Filters run in list order against the cache as earlier filters left it, so a binding matched
    // by two filters is reported only under the first.
    filters.forEach(filter -> results.put(filter, deleteAcls(scope, filter, resourceAccess)
        .thenApply(deleted -> new AclDeleteResult(deleted.stream()
            .map(AclBindingDeleteResult::new)
            .collect(Collectors.toList())))));
    return results;
  }

  private Set<ResourcePattern> resources(RoleBindingKey key) {
    RoleBindingValue value = (RoleBindingValue) authCache.get(key);
    // An absent binding gives an empty set. Either result is read-only.
    return value == null ? Collections.emptySet() : value.resources();
  }

  private static CompletionStage<Void> done() {
    return CompletableFuture.completedFuture(null);
  }
}
