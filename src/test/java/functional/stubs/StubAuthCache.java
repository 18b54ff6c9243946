package functional.stubs;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The stub server's auth cache: Alice is ClusterAdmin, Bob DeveloperRead and ResourceOwner. */
public class StubAuthCache extends DefaultAuthCache {

  /**
   * Each binding is keyed by principal, role and cluster scope. Alice's ClusterAdmin binding
   * carries no resources, while both of Bob's bindings carry the same literal Topic-Clicks
   * pattern.
   */
  public StubAuthCache(RbacRoles rbacRoles) {
    super(rbacRoles);
    // This scope is built from the same cluster id as StubAuthWriter.STUB_ROOT_SCOPE, so bindings
    // here and ACLs written under that root scope share one cluster scope.
    Scope scope = Scope.kafkaClusterScope(StubRbacApiApplication.STUB_CLUSTER);
    ResourcePattern clicks = new ResourcePattern("Topic", "Topic-Clicks", PatternType.LITERAL);
    put(new RoleBindingKey(new KafkaPrincipal("User", "Alice"), "ClusterAdmin", scope),
        new RoleBindingValue(Collections.emptyList()));
    put(new RoleBindingKey(new KafkaPrincipal("User", "Bob"), "DeveloperRead", scope),
        new RoleBindingValue(Collections.singletonList(clicks)));
    put(new RoleBindingKey(new KafkaPrincipal("User", "Bob"), "ResourceOwner", scope),
        new RoleBindingValue(Collections.singletonList(clicks)));
  }
}
