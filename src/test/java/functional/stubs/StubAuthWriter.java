/*
 * An AuthWriter for tests that supports only ACL create and delete on a single binding, writing
 * straight into a DefaultAuthCache. Each change is done under the writer's lock and returns an
 * already-completed future, so callers see the cache updated as soon as the call returns. Entries
 * are keyed by resource pattern plus scope, and each entry holds the ACL rules for that pattern. A
 * binding is stored on create and removed again on delete.
 */
package functional.stubs;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

public class StubAuthWriter implements AuthWriter {

  /**
   * The root scope is the Kafka cluster scope named by the stub application's cluster id, tying it
   * to the id the stub application is built with.
   */
  public final static Scope STUB_ROOT_SCOPE = Scope.kafkaClusterScope(StubRbacApiApplication.STUB_CLUSTER);

  private DefaultAuthCache authCache;

  public StubAuthWriter(DefaultAuthCache authCache) {
    this.authCache = authCache;
  }

  @Override
  public Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Scope scope, List<AclBinding> aclBindings) {
    return null;
  }

  @Override
  public Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(Scope scope, List<AclBindingFilter> filters, Predicate<ResourcePattern> predicate) {
    return null;
  }

  @Override
  public CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope) {
    return null;
  }

  @Override
  public CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope, Collection<ResourcePattern> resources) {
    return null;
  }

  @Override
  public CompletionStage<Void> removeRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope) {
    return null;
  }

  @Override
  public CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope, Collection<ResourcePatternFilter> filters) {
    return null;
  }

  @Override
  public CompletionStage<Void> replaceResourceRoleBinding(KafkaPrincipal kafkaPrincipal, String role, Scope scope, Collection<ResourcePattern> resources) {
    return null;
  }

  @Override
  public CompletionStage<Void> createAcls(Scope scope, AclBinding aclBinding) {
    // Locking on the writer makes the read and the put below one step, so two concurrent creates
    // on the same key cannot both start from the same old value.
    synchronized (this) {
      ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
      AclRule accessRule = AclRule.from(aclBinding);
      // The key pairs the binding's resource pattern with the scope, so the same pattern under two
      // scopes is stored as two separate entries.
      AclBindingKey key = new AclBindingKey(resourcePattern, scope);
      AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
      if (oldValue == null) {
        AclBindingValue value = new AclBindingValue(Collections.singletonList(accessRule));
        authCache.put(key, value);
      } else {
        // For an existing key the new rule is added to the rules already stored, and the entry is
        // written back as a new value holding the combined rules.
        Collection<AclRule> updatedRules = oldValue.aclRules();
        updatedRules.add(accessRule);
        AclBindingValue value = new AclBindingValue(updatedRules);
        authCache.put(key, value);
      }
      // The cache is already changed, so the future is completed at once with no value.
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public CompletionStage<Collection<AclBinding>> deleteAcls(Scope scope, AclBindingFilter aclBindingFilter, Predicate<ResourcePattern> predicate) {
    synchronized (this) {
      // Matching bindings are first collected into a set and only removed afterwards, so the
      // scope's rule map is not changed while it is being iterated.
      Set<AclBinding> aclBindings = new HashSet<>();
      Map<ResourcePattern, Set<AccessRule>> rules = authCache.aclRules(scope);
      // No rule map for the scope means nothing matches, and an empty set is returned.
      if (rules != null) {
        for (Map.Entry<ResourcePattern, Set<AccessRule>> e : rules.entrySet()) {
          ResourcePattern resourcePattern = e.getKey();
          // The predicate rejects whole resource patterns before any of their rules are checked
          // against the filter.
          if (!predicate.test(resourcePattern))
            continue;

          Set<AccessRule> accessRules = e.getValue();
          for (AccessRule accessRule : accessRules) {
            // Each stored rule is turned back into a Kafka AclBinding so the AclBindingFilter can
            // test it. For example, with rules for Alice and Bob on one topic and a filter for
            // Alice, only Alice's binding is collected.
            AclBinding fixture = new AclBinding(ResourcePattern.to(resourcePattern), AclRule.accessControlEntry(accessRule));
            if (aclBindingFilter.matches(fixture)) {
              aclBindings.add(fixture);
            }
          }
        }
      }

      aclBindings.forEach(aclBinding -> {
        ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
        AclBindingKey key = new AclBindingKey(resourcePattern, scope);
        AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
        // A key with no stored value is skipped, so a binding found above but already gone from
        // the cache does not fail the delete.
        if (oldValue != null) {
          Collection<AclRule> updatedRules = oldValue.aclRules();
          // Only the matching rule is taken out of the stored rules, and the rest stay under the
          // same key. In the example above, the entry is written back holding only Bob's rule.
          updatedRules.remove(AclRule.from(aclBinding));
          AclBindingValue value = new AclBindingValue(updatedRules);
          authCache.put(key, value);
        }
      });
      // The bindings that were removed are returned, so callers can see exactly what was deleted.
      return CompletableFuture.completedFuture(aclBindings);
    }
  }

}
