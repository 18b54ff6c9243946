/*
 * Builds a stub RBAC API application from a map of config params, wiring in stub authorizer, auth
 * store, auth cache and callback handler instead of live services. Callers can take the default
 * params, add their own keys and pass the map to createStub.
 */
package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public class StubApplicationUtil {

  public static Map<String, String> getDefaultParams() {
    // A fresh mutable map is returned on each call, so callers such as ServerPortConfigTest can
    // add keys without affecting other callers.
    Map<String, String> params = new HashMap<>();
    params.put("authentication.method", "NONE");
    params.put("openapi.enable", "true");
    return params;
  }

  public static RbacApiApplication createStub() {
    return createStub(getDefaultParams());
  }

  public static RbacApiApplication createStub(Map<String, String> props) {
    RbacApiAppConfig config = new RbacApiAppConfig(props);
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy();
    // The same cache instance is handed to the store, so reads through the store see what the
    // store's writer puts into the cache.
    AuthCache stubAuthCache = new StubAuthCache(rbacRoles);
    AuthStore stubAuthStore = new StubAuthStore(stubAuthCache);
    JwtProvider jwtProvider = new JwtProvider();
    Authorizer stubAuthorizer = new StubAuthorizer();
    AuthenticateCallbackHandler stubCallbackHandler = new StubAuthenticateCallbackHandler();
    // The application object is only constructed here; the caller must start it and later stop it.
    return new StubRbacApiApplication(config, stubAuthorizer, stubAuthStore, jwtProvider, stubCallbackHandler);
  }
}
