/*
 * Authorizes Kafka requests from an in-memory auth store and serves the ACL admin calls. configure
 * parses the super users and picks a mode, and it must run before start. start either builds and
 * owns the store on an MDS broker or finds another broker's store by bootstrap address, and then
 * may begin ACL migration. Every authorize call turns Kafka actions into actions on the broker's
 * cluster scope. It decides them from the store's cache: ACLs and role bindings for the principal,
 * its groups and its type's wildcard. With migration on, ACL writes and reads go to ZooKeeper, and
 * a background thread copies the differences into the store.
 */
package io.confluent.kafka.security.authorizer;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.file.FileAuthenticateCallbackHandler;
import io.confluent.security.auth.provider.ldap.LdapAuthenticateCallbackHandler;
import io.confluent.security.auth.provider.ldap.LdapConfig;
import io.confluent.security.auth.provider.ldap.LdapGroupManager;
import io.confluent.security.auth.store.InMemoryAuthStore;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.NameConversion;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;
import org.apache.kafka.server.http.MetadataServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The broker's authorizer: authorizes from RBAC role bindings, ACLs and super users. On a broker
 * that runs the MDS (confluent.metadata.server.listeners), it keeps the auth store and registers
 * the CONFLUENT metadata provider with the broker's metadata server; other brokers name the
 * metadata cluster in confluent.metadata.bootstrap.servers and authorize from its store. With
 * confluent.authorizer.migrate.acls.from.zk, the broker's ACLs are ZooKeeper's, and are copied
 * into the store under the broker's cluster scope and kept in step with ZooKeeper.
 */
public class ConfluentServerAuthorizer implements org.apache.kafka.server.authorizer.Authorizer, Authorizer {

  /**
   * The name under which the injector is registered with the broker's metadata server in start.
   */
  public static final String PROVIDER_NAME = "CONFLUENT";
  public static final String SUPER_USERS_CONFIG = "super.users";
  public static final String METADATA_LISTENERS_CONFIG = "confluent.metadata.server.listeners";
  public static final String METADATA_BOOTSTRAP_SERVERS_CONFIG = "confluent.metadata.bootstrap.servers";
  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";
  public static final String USER_STORE_CONFIG = METADATA_SERVER_PREFIX + "user.store";
  private static final String MIGRATE_ACLS_CONFIG = "confluent.authorizer.migrate.acls.from.zk";
  private static final String ACL_MIGRATION_BATCH_SIZE_CONFIG = "confluent.authorizer.acl.migration.batch.size";
  /**
   * Used when the batch size setting is absent or blank.
   */
  private static final int DEFAULT_ACL_MIGRATION_BATCH_SIZE = 100;
  /** Kafka's ZooKeeper ACL authorizer, on Confluent Server's classpath. */
  private static final String ZK_ACL_AUTHORIZER_CLASS = "kafka.security.authorizer.AclAuthorizer";
  /**
   * Delay between migration passes; close also waits up to ten times this, 2000 ms, for the
   * migration thread to stop.
   */
  private static final long ACL_MIGRATION_INTERVAL_MS = 200;

  private static final Logger log = LoggerFactory.getLogger(ConfluentServerAuthorizer.class);

  /**
   * Filled by configure and checked first in authorize, so a super user is allowed even where a
   * DENY ACL matches.
   */
  private final Set<KafkaPrincipal> superUsers = new HashSet<>();
  /**
   * Kept for start, which passes the map on to the store, the login handler, the LDAP group
   * manager and the ZooKeeper authorizer.
   */
  private Map<String, ?> configs;
  /**
   * True when the listeners setting is non-blank; it decides whether start builds the store and
   * whether close closes it.
   */
  private boolean metadataServerEnabled;
  /**
   * Taken from the configs and may be null, in which case start registers no metadata provider.
   */
  private MetadataServer metadataServer;
  /**
   * Built by this broker only when metadataServerEnabled; otherwise it is another broker's store,
   * which close leaves open.
   */
  private InMemoryAuthStore authStore;
  private AuthenticateCallbackHandler loginHandler;
  private LdapGroupManager ldapGroupManager;
  /**
   * Set by start from the cluster id; every converted action and every ACL read or write in the
   * store uses this scope.
   */
  private Scope clusterScope;
  private boolean migrateAcls;
  private int aclMigrationBatchSize;
  /**
   * Created only when migrateAcls is set; createAcls, deleteAcls and acls then delegate to it.
   */
  private org.apache.kafka.server.authorizer.Authorizer zkAclAuthorizer;
  /**
   * The ZooKeeper ACLs as of the last pass that finished without error; each pass diffs against
   * it.
   */
  private Set<AclBinding> migratedAcls = Collections.emptySet();
  /**
   * Null unless migration is on, which close checks.
   */
  private ScheduledExecutorService aclMigrationExecutor;

  @Override
  public void configure(Map<String, ?> configs) {
    this.configs = configs;
    // Semicolon-separated principals, e.g. "User:admin; ;User:ops" yields two super users, with
    // the blank entry skipped and each entry trimmed.
    Object superUsersConfig = configs.get(SUPER_USERS_CONFIG);
    if (superUsersConfig != null) {
      for (String user : superUsersConfig.toString().split(";")) {
        if (!user.trim().isEmpty()) {
          superUsers.add(SecurityUtils.parseKafkaPrincipal(user.trim()));
        }
      }
    }
    // isSet treats a blank or whitespace-only value as absent.
    metadataServerEnabled = isSet(configs.get(METADATA_LISTENERS_CONFIG));
    // At least one of the two settings must be present; with neither, configuration fails at once.
    if (!metadataServerEnabled && !isSet(configs.get(METADATA_BOOTSTRAP_SERVERS_CONFIG))) {
      throw new ConfigException("The Confluent authorizer needs the metadata server ("
          + METADATA_LISTENERS_CONFIG + ") or the metadata cluster (" + METADATA_BOOTSTRAP_SERVERS_CONFIG + ")");
    }
    metadataServer = (MetadataServer) configs.get(MetadataServer.METADATA_SERVER_CONFIG);
    // A missing setting becomes the string "null", which parses as false, so migration is off by
    // default.
    migrateAcls = Boolean.parseBoolean(String.valueOf(configs.get(MIGRATE_ACLS_CONFIG)).trim());
    Object batchSize = configs.get(ACL_MIGRATION_BATCH_SIZE_CONFIG);
    // A value that is set but not an integer makes parseInt throw during configure.
    aclMigrationBatchSize = isSet(batchSize) ? Integer.parseInt(batchSize.toString().trim())
        : DEFAULT_ACL_MIGRATION_BATCH_SIZE;
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    clusterScope = Scope.kafkaClusterScope(serverInfo.clusterResource().clusterId());
    if (metadataServerEnabled) {
      // Only an MDS broker constructs a store; it is configured with the full broker configs
      // before it publishes.
      authStore = new InMemoryAuthStore(RbacRoles.loadDefaultPolicy(), serverInfo.brokerId());
      authStore.configure(configs);
      // Each endpoint becomes "host:port", with a null host written as "localhost", e.g. port 9092
      // and no host gives "localhost:9092".
      authStore.publish(serverInfo.endpoints().stream()
          .map(endpoint -> (endpoint.host() == null ? "localhost" : endpoint.host()) + ":" + endpoint.port())
          .collect(Collectors.toList()));
      // The injector looks up by exact class, so a class not in this map yields null.
      Map<Class<?>, Object> instances = new HashMap<>();
      instances.put(Authorizer.class, this);
      instances.put(AuthStore.class, authStore);
      // May be null when no FILE user store and no LDAP are configured; the null is still put in
      // the map.
      loginHandler = createLoginHandler();
      instances.put(AuthenticateCallbackHandler.class, loginHandler);
      // The group manager is given the store's auth cache, which authorize queries for the
      // principal's groups.
      if (LdapConfig.ldapConfigured(configs)) {
        ldapGroupManager = new LdapGroupManager(configs, authStore.authCache());
        ldapGroupManager.start();
      }
      if (metadataServer != null) {
        metadataServer.registerMetadataProvider(PROVIDER_NAME, new MetadataServer.Injector() {
          @Override
          public <T> T getInstance(Class<T> clazz) {
            return clazz.cast(instances.get(clazz));
          }
        });
      }
    } else {
      // Tries each comma-separated address in order, trimmed; e.g. "a:9093, b:9093" checks
      // "a:9093" first, and the first address with a found store wins.
      String bootstrapServers = configs.get(METADATA_BOOTSTRAP_SERVERS_CONFIG).toString();
      authStore = Arrays.stream(bootstrapServers.split(",")).map(String::trim)
          .map(InMemoryAuthStore::find).filter(Objects::nonNull).findFirst()
          .orElseThrow(() -> new ConfigException(METADATA_BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
              "No broker of a metadata cluster listens there"));
    }
    // Runs after the store is set, because migration writes through authStore.
    if (migrateAcls) {
      startAclMigration();
    }
    // Each endpoint's future is already complete, so start does not hold any listener back.
    return serverInfo.endpoints().stream()
        .collect(Collectors.toMap(endpoint -> endpoint, endpoint -> CompletableFuture.completedFuture(null)));
  }

  /** The auth store that this broker authorizes from: its own if it runs the MDS, else the metadata cluster's. */
  public AuthStore authStore() {
    return authStore;
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    // One result per action, in the order of the actions.
    return actions.stream().map(action -> authorize(principal, host, action)).collect(Collectors.toList());
  }

  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext,
                                             List<org.apache.kafka.server.authorizer.Action> actions) {
    // Every Kafka action is mapped onto the broker's cluster scope, with its resource type and
    // operation names passed through NameConversion.toPascalCase.
    List<Action> confluentActions = actions.stream().map(action -> new Action(clusterScope,
        new ResourceType(NameConversion.toPascalCase(action.resourcePattern().resourceType().name())),
        action.resourcePattern().name(),
        new Operation(NameConversion.toPascalCase(action.operation().name()))))
        .collect(Collectors.toList());
    // The client's IP address string is what ACL host rules are compared against; only ALLOWED
    // maps to ALLOWED and any other result to DENIED.
    return authorize(requestContext.principal(), requestContext.clientAddress().getHostAddress(), confluentActions)
        .stream()
        .map(result -> result == AuthorizeResult.ALLOWED ? AuthorizationResult.ALLOWED : AuthorizationResult.DENIED)
        .collect(Collectors.toList());
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(AuthorizableRequestContext requestContext,
                                                                     List<AclBinding> aclBindings) {
    // In migration mode ZooKeeper holds the ACLs; the store sees the change on a later migration
    // pass.
    if (migrateAcls) {
      return zkAclAuthorizer.createAcls(requestContext, aclBindings);
    }
    // Results come back keyed by binding and are returned in the order of the request's bindings.
    Map<AclBinding, CompletionStage<AclCreateResult>> results = authStore.writer().createAcls(clusterScope, aclBindings);
    return aclBindings.stream().map(results::get).collect(Collectors.toList());
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(AuthorizableRequestContext requestContext,
                                                                     List<AclBindingFilter> filters) {
    if (migrateAcls) {
      return zkAclAuthorizer.deleteAcls(requestContext, filters);
    }
    // The predicate accepts every pattern, so each filter is limited only by what it matches
    // itself.
    Map<AclBindingFilter, CompletionStage<AclDeleteResult>> results =
        authStore.writer().deleteAcls(clusterScope, filters, pattern -> true);
    return filters.stream().map(results::get).collect(Collectors.toList());
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    if (migrateAcls) {
      return zkAclAuthorizer.acls(filter);
    }
    List<AclBinding> aclBindings = new ArrayList<>();
    // Every rule under every pattern in the cluster scope becomes an AclBinding, and only those
    // matching the filter are returned.
    authStore.authCache().aclRules(clusterScope).forEach((pattern, rules) -> rules.forEach(rule -> {
      AclBinding aclBinding = new AclBinding(ResourcePattern.to(pattern), AclRule.accessControlEntry(rule));
      if (filter.matches(aclBinding)) {
        aclBindings.add(aclBinding);
      }
    }));
    return aclBindings;
  }

  @Override
  public void close() {
    if (aclMigrationExecutor != null) {
      // Stopped first, so that no migration pass writes to the store while it and the ZooKeeper
      // authorizer are being closed.
      aclMigrationExecutor.shutdownNow();
      try {
        aclMigrationExecutor.awaitTermination(ACL_MIGRATION_INTERVAL_MS * 10, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that the wait cleared.
        Thread.currentThread().interrupt();
      }
    }
    Utils.closeQuietly(zkAclAuthorizer, "zkAclAuthorizer");
    if (ldapGroupManager != null) {
      ldapGroupManager.close();
    }
    if (loginHandler != null) {
      loginHandler.close();
    }
    // Only the store this broker built is closed; a store found through bootstrap servers belongs
    // to the broker that built it.
    if (metadataServerEnabled) {
      Utils.closeQuietly(authStore, "authStore");
    }
  }

  /**
   * Copies ZooKeeper's ACLs, read through Kafka's ACL authorizer, into the store, and then keeps
   * the store in step with them on a thread that polls ZooKeeper.
   */
  private void startAclMigration() {
    try {
      // Loaded by class name; when the class is absent, the ConfigException names the migration
      // setting.
      zkAclAuthorizer = Utils.newInstance(ZK_ACL_AUTHORIZER_CLASS, org.apache.kafka.server.authorizer.Authorizer.class);
    } catch (ClassNotFoundException e) {
      throw new ConfigException(MIGRATE_ACLS_CONFIG + " needs " + ZK_ACL_AUTHORIZER_CLASS + " on the classpath");
    }
    zkAclAuthorizer.configure(configs);
    // The first pass runs on the thread calling start, so its failure fails start; later passes
    // log their errors and retry.
    migrateAcls();
    aclMigrationExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "confluent-acl-migration");
      thread.setDaemon(true);
      return thread;
    });
    // With a fixed delay, a pass begins 200 ms after the previous one ends, so passes do not
    // overlap.
    aclMigrationExecutor.scheduleWithFixedDelay(() -> {
      try {
        migrateAcls();
      } catch (Exception e) {
        log.error("Cannot migrate the ACLs from ZooKeeper, will retry", e);
      }
    }, ACL_MIGRATION_INTERVAL_MS, ACL_MIGRATION_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Adds to the store, in batches, the ACLs that ZooKeeper has gained since the last migration,
   * and removes those it has lost.
   */
  private synchronized void migrateAcls() {
    Set<AclBinding> zkAcls = new HashSet<>();
    zkAclAuthorizer.acls(AclBindingFilter.ANY).forEach(zkAcls::add);
    // E.g. migrated {A, B} and ZooKeeper {B, C} give added [C] and removed [filter of A]; each
    // removal filter is built from an exact binding.
    List<AclBinding> added = zkAcls.stream().filter(acl -> !migratedAcls.contains(acl)).collect(Collectors.toList());
    List<AclBindingFilter> removed = migratedAcls.stream().filter(acl -> !zkAcls.contains(acl))
        .map(AclBinding::toFilter).collect(Collectors.toList());
    // E.g. 250 added ACLs with batch size 100 are written as [0,100), [100,200) and [200,250),
    // each awaited before the next starts.
    for (int start = 0; start < added.size(); start += aclMigrationBatchSize) {
      List<AclBinding> batch = added.subList(start, Math.min(added.size(), start + aclMigrationBatchSize));
      await(authStore.writer().createAcls(clusterScope, batch).values());
    }
    if (!removed.isEmpty()) {
      await(authStore.writer().deleteAcls(clusterScope, removed, pattern -> true).values());
    }
    // Reached only when every write completed; a failed write throws from join, leaving the old
    // set so the next pass recomputes the same diff.
    migratedAcls = zkAcls;
  }

  private static void await(Collection<? extends CompletionStage<?>> results) {
    // join blocks until each stage is done and throws a CompletionException if one failed.
    results.forEach(result -> result.toCompletableFuture().join());
  }

  /**
   * The MDS's login: the user file when confluent.metadata.server.user.store is FILE (configured
   * with the MDS settings), else LDAP when the ldap.* settings name a directory, else none.
   */
  private AuthenticateCallbackHandler createLoginHandler() {
    AuthenticateCallbackHandler handler;
    // A copy of the configs; for FILE, each key with the metadata-server prefix is also added
    // without it, e.g. "confluent.metadata.server.user.store" as "user.store", overriding any key
    // with that name.
    Map<String, Object> handlerConfigs = new HashMap<>(configs);
    if ("FILE".equals(configs.get(USER_STORE_CONFIG))) {
      configs.forEach((name, value) -> {
        if (name.startsWith(METADATA_SERVER_PREFIX)) {
          handlerConfigs.put(name.substring(METADATA_SERVER_PREFIX.length()), value);
        }
      });
      handler = new FileAuthenticateCallbackHandler();
    } else if (LdapConfig.ldapConfigured(configs)) {
      handler = new LdapAuthenticateCallbackHandler();
    } else {
      return null;
    }
    // Both handlers are configured for the PLAIN mechanism with no JAAS entries.
    handler.configure(handlerConfigs, "PLAIN", Collections.emptyList());
    return handler;
  }

  /**
   * Super users may do anything. Otherwise an ACL that denies the principal (or one of its groups)
   * wins; then a role binding or an ACL that allows it.
   */
  private AuthorizeResult authorize(KafkaPrincipal principal, String host, Action action) {
    if (superUsers.contains(principal)) {
      return AuthorizeResult.ALLOWED;
    }
    AuthCache authCache = authStore.authCache();
    // A mutable copy of the groups, then the principal and the wildcard principal of its type, so
    // ACLs and bindings on any of them apply.
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    principals.add(new KafkaPrincipal(principal.getPrincipalType(), ResourcePattern.WILDCARD_RESOURCE));

    List<AccessRule> aclRules = new ArrayList<>();
    // Only ACLs in the action's scope count; a rule applies when its pattern matches the resource,
    // its principal is in the set, its host is the wildcard or equals the client address, and its
    // operation matches.
    authCache.aclRules(action.scope()).forEach((pattern, rules) -> {
      if (pattern.matches(action.resourceType(), action.resourceName())) {
        rules.stream()
            .filter(rule -> principals.contains(rule.principal()))
            .filter(rule -> rule.host().equals(AccessRule.WILDCARD_HOST) || rule.host().equals(host))
            .filter(rule -> rule.operation().matches(action.operation()))
            .forEach(aclRules::add);
      }
    });
    // A matching DENY beats any allow, including one from a role binding.
    if (aclRules.stream().anyMatch(rule -> rule.permissionType() == PermissionType.DENY)) {
      return AuthorizeResult.DENIED;
    }
    // No rule left is a DENY, so any matching rule counts as an allow, as does a role binding.
    if (roleBindingsAllow(authCache, principals, action) || !aclRules.isEmpty()) {
      return AuthorizeResult.ALLOWED;
    }
    return AuthorizeResult.DENIED;
  }

  private static boolean roleBindingsAllow(AuthCache authCache, Set<KafkaPrincipal> principals, Action action) {
    // Only bindings at exactly the action's scope are consulted.
    Set<Scope> scopes = Collections.singleton(action.scope());
    for (KafkaPrincipal principal : principals) {
      for (RoleBinding binding : authCache.rbacRoleBindings(principal, scopes)) {
        Role role = authCache.rbacRoles().role(binding.role());
        // A binding whose role name is not among the known roles is skipped.
        if (role == null) {
          continue;
        }
        AccessPolicy policy = role.accessPolicy();
        // A cluster-level policy ignores the binding's resources; otherwise one of them must match
        // the action's resource type and name.
        boolean onResource = policy.isClusterLevel() || binding.resources().stream()
            .anyMatch(resource -> resource.matches(action.resourceType(), action.resourceName()));
        if (onResource && policy.allows(action.resourceType(), action.operation())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Null, empty and whitespace-only values all count as not set.
   */
  private static boolean isSet(Object value) {
    return value != null && !value.toString().trim().isEmpty();
  }
}
