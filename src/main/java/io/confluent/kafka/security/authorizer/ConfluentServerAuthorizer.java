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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InvalidRequestException;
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

/**
 * The broker's authorizer: authorizes from RBAC role bindings, ACLs and super users. On a broker
 * that runs the MDS (confluent.metadata.server.listeners), it keeps the auth store and registers
 * the CONFLUENT metadata provider with the broker's metadata server; other brokers name the
 * metadata cluster in confluent.metadata.bootstrap.servers.
 */
public class ConfluentServerAuthorizer implements org.apache.kafka.server.authorizer.Authorizer, Authorizer {

  public static final String PROVIDER_NAME = "CONFLUENT";
  public static final String SUPER_USERS_CONFIG = "super.users";
  public static final String METADATA_LISTENERS_CONFIG = "confluent.metadata.server.listeners";
  public static final String METADATA_BOOTSTRAP_SERVERS_CONFIG = "confluent.metadata.bootstrap.servers";
  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";
  public static final String USER_STORE_CONFIG = METADATA_SERVER_PREFIX + "user.store";

  private final Set<KafkaPrincipal> superUsers = new HashSet<>();
  private Map<String, ?> configs;
  private boolean metadataServerEnabled;
  private MetadataServer metadataServer;
  private InMemoryAuthStore authStore;
  private AuthenticateCallbackHandler loginHandler;
  private LdapGroupManager ldapGroupManager;
  private Scope clusterScope;

  @Override
  public void configure(Map<String, ?> configs) {
    this.configs = configs;
    Object superUsersConfig = configs.get(SUPER_USERS_CONFIG);
    if (superUsersConfig != null) {
      for (String user : superUsersConfig.toString().split(";")) {
        if (!user.trim().isEmpty()) {
          superUsers.add(SecurityUtils.parseKafkaPrincipal(user.trim()));
        }
      }
    }
    metadataServerEnabled = isSet(configs.get(METADATA_LISTENERS_CONFIG));
    if (!metadataServerEnabled && !isSet(configs.get(METADATA_BOOTSTRAP_SERVERS_CONFIG))) {
      throw new ConfigException("The Confluent authorizer needs the metadata server ("
          + METADATA_LISTENERS_CONFIG + ") or the metadata cluster (" + METADATA_BOOTSTRAP_SERVERS_CONFIG + ")");
    }
    metadataServer = (MetadataServer) configs.get(MetadataServer.METADATA_SERVER_CONFIG);
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    clusterScope = Scope.kafkaClusterScope(serverInfo.clusterResource().clusterId());
    if (metadataServerEnabled) {
      authStore = new InMemoryAuthStore(RbacRoles.loadDefaultPolicy(), serverInfo.brokerId());
      authStore.configure(configs);
      Map<Class<?>, Object> instances = new HashMap<>();
      instances.put(Authorizer.class, this);
      instances.put(AuthStore.class, authStore);
      loginHandler = loginHandler();
      instances.put(AuthenticateCallbackHandler.class, loginHandler);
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
    }
    return serverInfo.endpoints().stream()
        .collect(Collectors.toMap(endpoint -> endpoint, endpoint -> CompletableFuture.completedFuture(null)));
  }

  /** The auth store that this broker keeps, or null if it runs no MDS. */
  public AuthStore authStore() {
    return authStore;
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    return actions.stream().map(action -> authorize(principal, host, action)).collect(Collectors.toList());
  }

  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext,
                                             List<org.apache.kafka.server.authorizer.Action> actions) {
    List<Action> confluentActions = actions.stream().map(action -> new Action(clusterScope,
        new ResourceType(NameConversion.toPascalCase(action.resourcePattern().resourceType().name())),
        action.resourcePattern().name(),
        new Operation(NameConversion.toPascalCase(action.operation().name()))))
        .collect(Collectors.toList());
    return authorize(requestContext.principal(), requestContext.clientAddress().getHostAddress(), confluentActions)
        .stream()
        .map(result -> result == AuthorizeResult.ALLOWED ? AuthorizationResult.ALLOWED : AuthorizationResult.DENIED)
        .collect(Collectors.toList());
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(AuthorizableRequestContext requestContext,
                                                                     List<AclBinding> aclBindings) {
    if (authStore == null) {
      return aclBindings.stream()
          .map(binding -> CompletableFuture.completedFuture(new AclCreateResult(notMetadataServer())))
          .collect(Collectors.toList());
    }
    Map<AclBinding, CompletionStage<AclCreateResult>> results = authStore.writer().createAcls(clusterScope, aclBindings);
    return aclBindings.stream().map(results::get).collect(Collectors.toList());
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(AuthorizableRequestContext requestContext,
                                                                     List<AclBindingFilter> filters) {
    if (authStore == null) {
      return filters.stream()
          .map(filter -> CompletableFuture.completedFuture(new AclDeleteResult(notMetadataServer())))
          .collect(Collectors.toList());
    }
    Map<AclBindingFilter, CompletionStage<AclDeleteResult>> results =
        authStore.writer().deleteAcls(clusterScope, filters, pattern -> true);
    return filters.stream().map(results::get).collect(Collectors.toList());
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    List<AclBinding> aclBindings = new ArrayList<>();
    if (authStore != null) {
      authStore.authCache().aclRules(clusterScope).forEach((pattern, rules) -> rules.forEach(rule -> {
        AclBinding aclBinding = new AclBinding(ResourcePattern.to(pattern), AclRule.accessControlEntry(rule));
        if (filter.matches(aclBinding)) {
          aclBindings.add(aclBinding);
        }
      }));
    }
    return aclBindings;
  }

  @Override
  public void close() {
    if (ldapGroupManager != null) {
      ldapGroupManager.close();
    }
    if (loginHandler != null) {
      loginHandler.close();
    }
    Utils.closeQuietly(authStore, "authStore");
  }

  /**
   * The MDS's login: the user file when confluent.metadata.server.user.store is FILE (configured
   * with the MDS settings), else LDAP when the ldap.* settings name a directory, else none.
   */
  private AuthenticateCallbackHandler loginHandler() {
    AuthenticateCallbackHandler handler;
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
    if (authStore == null) {
      return AuthorizeResult.DENIED;
    }
    AuthCache authCache = authStore.authCache();
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    principals.add(new KafkaPrincipal(principal.getPrincipalType(), ResourcePattern.WILDCARD_RESOURCE));

    List<AccessRule> aclRules = new ArrayList<>();
    authCache.aclRules(action.scope()).forEach((pattern, rules) -> {
      if (pattern.matches(action.resourceType(), action.resourceName())) {
        rules.stream()
            .filter(rule -> principals.contains(rule.principal()))
            .filter(rule -> rule.host().equals(AccessRule.WILDCARD_HOST) || rule.host().equals(host))
            .filter(rule -> rule.operation().matches(action.operation()))
            .forEach(aclRules::add);
      }
    });
    if (aclRules.stream().anyMatch(rule -> rule.permissionType() == PermissionType.DENY)) {
      return AuthorizeResult.DENIED;
    }
    if (roleBindingsAllow(authCache, principals, action) || !aclRules.isEmpty()) {
      return AuthorizeResult.ALLOWED;
    }
    return AuthorizeResult.DENIED;
  }

  private static boolean roleBindingsAllow(AuthCache authCache, Set<KafkaPrincipal> principals, Action action) {
    Set<Scope> scopes = Collections.singleton(action.scope());
    for (KafkaPrincipal principal : principals) {
      for (RoleBinding binding : authCache.rbacRoleBindings(principal, scopes)) {
        Role role = authCache.rbacRoles().role(binding.role());
        if (role == null) {
          continue;
        }
        AccessPolicy policy = role.accessPolicy();
        boolean onResource = policy.isClusterLevel() || binding.resources().stream()
            .anyMatch(resource -> resource.matches(action.resourceType(), action.resourceName()));
        if (onResource && policy.allows(action.resourceType(), action.operation())) {
          return true;
        }
      }
    }
    return false;
  }

  private static InvalidRequestException notMetadataServer() {
    return new InvalidRequestException("ACLs are kept by the metadata cluster's MDS");
  }

  private static boolean isSet(Object value) {
    return value != null && !value.toString().trim().isEmpty();
  }
}
