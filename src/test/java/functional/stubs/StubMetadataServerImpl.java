/*
 * Extends the metadata server so that tests always count as having a provider configured and
 * always get the stub authorizer. Each provider that is registered is given a wrapping injector
 * that returns the stub for Authorizer requests and passes all other lookups to the original
 * injector.
 */
package functional.stubs;

import io.confluent.rbacapi.brokerplugin.MetadataServerImpl;
import io.confluent.security.authorizer.Authorizer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.server.http.MetadataServer;

/**
 * Extend the real MetadataServerImpl to override some short-circuits in tests.
 */
public class StubMetadataServerImpl extends MetadataServerImpl {

  @Override
  public boolean providerConfigured(Map<String, ?> configs) {
    // Returning true regardless of the configs keeps provider setup from being skipped in tests.
    return true;
  }

  @Override
  public void registerMetadataProvider(String providerName, MetadataServer.Injector injector) {
    // Only the CONFLUENT and TIMEOUT_RBAC providers are registered; all others are ignored.
    if (providerName.equals("CONFLUENT") || providerName.equals("TIMEOUT_RBAC")) {
      OverridingInjector overridingInjector = new OverridingInjector(injector);
      // Only the Authorizer lookup is overridden; all other classes still resolve through the
      // original injector.
      overridingInjector.putInstance(Authorizer.class, new StubAuthorizer());
      super.registerMetadataProvider(providerName, overridingInjector);
    }
  }


  /**
   * An injector that checks a local map of overrides before falling back to the wrapped injector.
   */
  private static final class OverridingInjector implements MetadataServer.Injector {
    private final MetadataServer.Injector delegate;
    private final HashMap<Class<?>, Object> overrides = new HashMap<>();
    private OverridingInjector(MetadataServer.Injector delegate) {
      this.delegate = Objects.requireNonNull(delegate);
    }
    @Override
    public <T> T getInstance(Class<T> clazz) {
      // Lookup is by exact class key, so a request for a subtype or supertype of an overridden
      // class is not matched. The cast holds because putInstance only accepts an instance of the
      // key's own type.
      if (overrides.containsKey(clazz))
        return (T) overrides.get(clazz);
      return delegate.getInstance(clazz);
    }

    private <T> void putInstance(Class<T> clazz, T instance) {
      overrides.put(clazz, instance);
    }
  }
}
