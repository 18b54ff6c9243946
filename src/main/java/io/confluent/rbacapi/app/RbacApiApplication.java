/*
 * Wires the RBAC REST resources under /security. The constructor only keeps the authorizer, store,
 * token provider, callback handler and cluster id. setupResources then registers a shared
 * ObjectMapper, the resources built from the store's cache and writer, an authentication filter
 * chosen by authentication.method, and the exception mappers. The role binding, ACL and lookup
 * resources share one RoleBindingAccess built from the authorizer and the cache.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.login.AuthenticationFilter;
import io.confluent.rbacapi.resources.AclsResource;
import io.confluent.rbacapi.resources.AuthorizeResource;
import io.confluent.rbacapi.resources.LookupResource;
import io.confluent.rbacapi.resources.MetadataResource;
import io.confluent.rbacapi.resources.RoleBindingsResource;
import io.confluent.rbacapi.resources.RolesResource;
import io.confluent.rbacapi.services.RoleBindingAccess;
import io.confluent.rbacapi.utils.MdsJson;
import io.confluent.rest.Application;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.TokenResource;

import javax.ws.rs.core.Configurable;
import javax.ws.rs.ext.ContextResolver;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.glassfish.jersey.jackson.JacksonFeature;

/** The RBAC REST API of the MDS, at /security. */
public class RbacApiApplication extends Application<RbacApiAppConfig> {

  public static final String PATH = "/security";

  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final String metadataClusterId;

  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId) {
    super(config, PATH);
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.metadataClusterId = metadataClusterId;
  }

  @Override
  public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
    // One mapper instance serves every type through the context resolver, so all resources
    // serialize JSON with MdsJson's settings.
    ObjectMapper objectMapper = MdsJson.objectMapper();
    config.register(JacksonFeature.withoutExceptionMappers());
    config.register(new ContextResolver<ObjectMapper>() {
      @Override
      public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
      }
    });

    // The cache is fetched once and passed to every resource that reads bindings, so they all
    // share the same instance.
    AuthCache authCache = authStore.authCache();
    config.register(new RolesResource(authCache.rbacRoles()));
    config.register(new MetadataResource(authStore, metadataClusterId));
    config.register(new AuthorizeResource(authorizer));
    RoleBindingAccess access = new RoleBindingAccess(authorizer, authCache);
    config.register(new RoleBindingsResource(authCache, authStore.writer(), access));
    config.register(new AclsResource(authCache, authStore.writer(), access));
    config.register(new LookupResource(authCache, access));
    config.register(new TokenResource(jwtProvider));
    String authenticationMethod = appConfig.getString(RbacApiAppConfig.AUTHENTICATION_METHOD_CONFIG);
    // With NONE no filter is registered. BASIC passes a null token provider to the filter, and
    // only BEARER passes the real one.
    if (!"NONE".equals(authenticationMethod)) {
      config.register(new AuthenticationFilter(authenticateCallbackHandler,
          "BEARER".equals(authenticationMethod) ? jwtProvider : null));
    }

    // The uncaught mapper is kept in a variable because the ExecutionException mapper delegates
    // non-Kafka causes to this same instance.
    MdsUncaughtExceptionMapper uncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    config.register(uncaughtExceptionMapper);
    config.register(new TimeoutExceptionMapper());
    config.register(new Mds400ExceptionMapper());
    config.register(new ConstraintViolationExceptionMapper());
    config.register(new MdsJacksonProcessingErrorMapper());
    config.register(new MdsJacksonParseErrorMapper());
    // Kafka API errors, and ExecutionExceptions whose cause is one, get Kafka-style error codes
    // from these two mappers.
    config.register(new KafkaApiExceptionMapper(appConfig));
    config.register(new KafkaExecutionExceptionMapper(appConfig, uncaughtExceptionMapper));
  }
}
