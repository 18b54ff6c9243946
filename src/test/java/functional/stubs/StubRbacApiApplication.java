/*
 * Runs the real RBAC API application under a fixed stub cluster id and adds a Swagger files
 * resource to the resources it registers. Loading the class also sends java.util.logging output to
 * SLF4J, so messages from libraries that use java.util.logging show up in the test logs.
 */
package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.logging.LogManager;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class StubRbacApiApplication extends RbacApiApplication {

  /**
   * StubAuthWriter builds its root scope from this same id, so ACLs it writes fall under this
   * cluster.
   */
  public static final String STUB_CLUSTER = "StubMetadataClusterId";

  // Route java.util.logging output through SLF4J.
  static {
    // Resetting first removes the default java.util.logging handlers, so messages are not printed
    // both by those handlers and through the bridge.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  public StubRbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler) {
    super(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler, STUB_CLUSTER);
  }

  @Override
  public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
    // The parent's resources are registered first, and the Swagger files resource is added on top
    // of them.
    super.setupResources(config, appConfig);
    config.register(new SwaggerFilesResource());
  }

}
