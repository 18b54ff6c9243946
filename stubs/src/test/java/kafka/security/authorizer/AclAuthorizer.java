// Stand-in for Kafka's ZooKeeper ACL authorizer (not usable here: it is in the Apache Kafka broker
// jar, which holds its own kafka.server.KafkaServer, and needs ZooKeeper):
// kafka.security.authorizer.AclAuthorizer. Its ACLs live in memory, one store per
// zookeeper.connect, shared by all instances configured with it.
package kafka.security.authorizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.AclDeleteResult.AclBindingDeleteResult;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

/** An ACL authorizer whose ACLs are kept in memory under its {@code zookeeper.connect}. */
public class AclAuthorizer implements Authorizer {

  /** The stand-in's ZooKeeper: the ACLs of each connect string. */
  private static final Map<String, Set<AclBinding>> ACLS_BY_ZK_CONNECT = new ConcurrentHashMap<>();

  /** Operations whose ALLOW ACLs also allow DESCRIBE. */
  private static final Set<AclOperation> IMPLY_DESCRIBE = EnumSet.of(
      AclOperation.READ, AclOperation.WRITE, AclOperation.DELETE, AclOperation.ALTER);

  private static final String WILDCARD = "*";
  private static final String WILDCARD_PRINCIPAL = "User:*";

  private Set<AclBinding> acls;

  @Override
  public void configure(Map<String, ?> configs) {
    // Only zookeeper.connect is read here, so super.users and allow.everyone.if.no.acl.found have
    // no effect, unlike Kafka's AclAuthorizer, which grants super users every operation and, with
    // the latter set to true, allows actions on resources that have no ACLs.
    Object zkConnect = configs.get(KafkaConfig.ZkConnectProp());
    if (zkConnect == null || zkConnect.toString().trim().isEmpty()) {
      throw new ConfigException("Missing " + KafkaConfig.ZkConnectProp());
    }
    acls = ACLS_BY_ZK_CONNECT.computeIfAbsent(zkConnect.toString().trim(),
        name -> new LinkedHashSet<>());
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    return serverInfo.endpoints().stream().collect(Collectors.toMap(Function.identity(),
        endpoint -> CompletableFuture.completedFuture(null)));
  }

  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext,
                                            List<Action> actions) {
    String principal = requestContext.principal().toString();
    String host = requestContext.clientAddress().getHostAddress();
    List<AccessControlEntry> entries = new ArrayList<>();
    List<AuthorizationResult> results = new ArrayList<>();
    for (Action action : actions) {
      entries.clear();
      synchronized (acls) {
        for (AclBinding binding : acls) {
          AccessControlEntry entry = binding.entry();
          if (matches(binding.pattern(), action.resourcePattern())
              && (entry.principal().equals(principal)
                  || entry.principal().equals(WILDCARD_PRINCIPAL))
              && (entry.host().equals(host) || entry.host().equals(WILDCARD))) {
            entries.add(entry);
          }
        }
      }
      AclOperation operation = action.operation();
      boolean denied = entries.stream().anyMatch(entry ->
          entry.permissionType() == AclPermissionType.DENY
              && (entry.operation() == operation || entry.operation() == AclOperation.ALL));
      boolean allowed = entries.stream().anyMatch(entry ->
          entry.permissionType() == AclPermissionType.ALLOW
              && allows(entry.operation(), operation));
      results.add(!denied && allowed ? AuthorizationResult.ALLOWED : AuthorizationResult.DENIED);
    }
    return results;
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(
      AuthorizableRequestContext requestContext, List<AclBinding> aclBindings) {
    List<CompletableFuture<AclCreateResult>> results = new ArrayList<>();
    synchronized (acls) {
      for (AclBinding binding : aclBindings) {
        if (binding.isUnknown() || !binding.pattern().patternType().isSpecific()) {
          results.add(CompletableFuture.completedFuture(new AclCreateResult(
              new InvalidRequestException("Invalid ACL binding " + binding))));
        } else {
          acls.add(binding);
          results.add(CompletableFuture.completedFuture(AclCreateResult.SUCCESS));
        }
      }
    }
    return results;
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(
      AuthorizableRequestContext requestContext, List<AclBindingFilter> aclBindingFilters) {
    List<CompletableFuture<AclDeleteResult>> results = new ArrayList<>();
    synchronized (acls) {
      for (AclBindingFilter filter : aclBindingFilters) {
        if (filter.isUnknown()) {
          results.add(CompletableFuture.completedFuture(new AclDeleteResult(
              new InvalidRequestException("Invalid ACL binding filter " + filter))));
          continue;
        }
        List<AclBindingDeleteResult> deleted = new ArrayList<>();
        acls.removeIf(binding -> {
          boolean matches = filter.matches(binding);
          if (matches) {
            deleted.add(new AclBindingDeleteResult(binding));
          }
          return matches;
        });
        results.add(CompletableFuture.completedFuture(new AclDeleteResult(deleted)));
      }
    }
    return results;
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    synchronized (acls) {
      return Collections.unmodifiableList(acls.stream().filter(filter::matches)
          .collect(Collectors.toList()));
    }
  }

  /**
   * Nothing is closed here, so the ACLs stay in the shared in-memory store for later instances
   * with the same connect string; Kafka's AclAuthorizer closes its ZooKeeper client instead.
   */
  @Override
  public void close() {
  }

  /** Whether an ACL's resource pattern applies to the (literal) resource of an action. */
  private static boolean matches(ResourcePattern acl, ResourcePattern resource) {
    if (acl.resourceType() != resource.resourceType()) {
      return false;
    }
    if (acl.patternType() == PatternType.LITERAL) {
      return acl.name().equals(WILDCARD) || acl.name().equals(resource.name());
    }
    return acl.patternType() == PatternType.PREFIXED && resource.name().startsWith(acl.name());
  }

  /** Whether an ALLOW ACL for one operation allows another. */
  private static boolean allows(AclOperation aclOperation, AclOperation operation) {
    return aclOperation == operation || aclOperation == AclOperation.ALL
        || (operation == AclOperation.DESCRIBE && IMPLY_DESCRIBE.contains(aclOperation))
        || (operation == AclOperation.DESCRIBE_CONFIGS
            && aclOperation == AclOperation.ALTER_CONFIGS);
  }
}
