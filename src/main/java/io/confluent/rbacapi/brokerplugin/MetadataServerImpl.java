/*
 * Runs the broker's HTTP metadata server as a plugin, with a required call order. configure stores
 * the broker configs, registerMetadataProvider may supply an injector, and start builds the
 * applications and the Jetty server from both. start always adds the metadata API. It adds the
 * RBAC API only when an injector was registered and MDS listeners are set; in that case the
 * listeners are merged and the auth store is started first. close stops and joins the server, and
 * getApplications exposes what start built.
 */
package io.confluent.rbacapi.brokerplugin;

import io.confluent.common.security.util.PemUtils;
import io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.metadataapi.app.MetadataApiApplication;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rest.Application;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.server.http.MetadataServer;
import org.apache.kafka.server.http.MetadataServerFactory;
import org.eclipse.jetty.server.Server;

/**
 * The broker's metadata server: serves the metadata API (/v1/metadata) on the broker's HTTP and
 * MDS listeners, and the RBAC API (/security) too once the Confluent authorizer has registered
 * its metadata provider and the MDS listeners are set. Its settings are the broker's
 * confluent.metadata.server.* configs without that prefix.
 */
public class MetadataServerImpl implements MetadataServer {

  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";
  public static final String ADVERTISED_LISTENERS_CONFIG = "advertised.listeners";
  public static final String SCHEMA_REGISTRY_URL_CONFIG = "confluent.schema.registry.url";

  /**
   * Filled by start and handed to the server as a whole.
   */
  private final List<Application<?>> applications = new ArrayList<>();
  private Map<String, ?> configs;
  /**
   * Null until registerMetadataProvider runs; start treats null as meaning no RBAC API.
   */
  private Injector injector;
  private Server server;

  @Override
  public void configure(Map<String, ?> configs) {
    this.configs = configs;
  }

  /** The Confluent authorizer provides what the RBAC API serves. */
  @Override
  public boolean providerConfigured(Map<String, ?> configs) {
    // The authorizer class name is compared exactly, so a subclass name or a missing setting gives
    // false.
    return ConfluentServerAuthorizer.class.getName().equals(configs.get("authorizer.class.name"));
  }

  @Override
  public void registerMetadataProvider(String providerName, Injector injector) {
    this.injector = injector;
  }

  @Override
  public void start(ClusterResource clusterResource) {
    Map<String, String> appProps = new HashMap<>();
    // Copies only prefixed, non-null configs, with the prefix cut and the value stringified; for
    // example, confluent.metadata.server.openapi.enable=true becomes openapi.enable=true.
    configs.forEach((name, value) -> {
      if (name.startsWith(METADATA_SERVER_PREFIX) && value != null) {
        appProps.put(name.substring(METADATA_SERVER_PREFIX.length()), value.toString());
      }
    });
    List<String> mdsListeners = list(appProps.get(RbacApiAppConfig.LISTENERS_CONFIG));
    boolean rbacApi = injector != null && !mdsListeners.isEmpty();
    // A LinkedHashSet keeps the HTTP listeners first and in order and drops a listener that
    // appears in both lists; for example, HTTP a,b plus MDS b,c gives a,b,c.
    Set<String> listeners = new LinkedHashSet<>(list(configs.get(MetadataServerFactory.HTTP_SERVER_LISTENERS_CONFIG)));
    if (rbacApi) {
      listeners.addAll(mdsListeners);
    }
    // The merged list replaces the MDS listeners setting, so both applications are served on every
    // listener of the one server.
    appProps.put(RbacApiAppConfig.LISTENERS_CONFIG, String.join(",", listeners));
    RbacApiAppConfig appConfig = new RbacApiAppConfig(appProps);

    String clusterId = clusterResource.clusterId();
    applications.add(new MetadataApiApplication(appConfig, clusterId, list(configs.get(SCHEMA_REGISTRY_URL_CONFIG))));
    if (rbacApi) {
      AuthStore authStore = injector.getInstance(AuthStore.class);
      // The store is given its advertised URLs, or the MDS listeners when none are advertised; a
      // listener that is not a valid URL makes start fail with a ConfigException.
      List<String> advertised = list(appProps.get(ADVERTISED_LISTENERS_CONFIG));
      authStore.startService(urls(advertised.isEmpty() ? mdsListeners : advertised));
      applications.add(rbacApiApplication(appConfig, authStore, clusterId));
    }
    // Both applications go into one server built from the RBAC config, which also carries the
    // merged listeners.
    server = Application.createServer(appConfig, applications);
    try {
      server.start();
    } catch (Exception e) {
      // close runs first, so the server is stopped before the start failure is reported.
      close();
      throw new KafkaException("Metadata server failed to start", e);
    }
  }

  public List<Application<?>> getApplications() {
    // A read-only view of the list, which stays empty until start runs.
    return Collections.unmodifiableList(applications);
  }

  @Override
  public void close() {
    // Does nothing if start never built a server; join waits for the server's threads to finish
    // after stop.
    if (server != null) {
      try {
        server.stop();
        server.join();
      } catch (Exception e) {
        throw new KafkaException("Metadata server failed to stop", e);
      }
    }
  }

  private RbacApiApplication rbacApiApplication(RbacApiAppConfig appConfig, AuthStore authStore, String clusterId) {
    // The flag is read here so the anonymous subclass captures it rather than reading the config
    // again.
    boolean openApi = appConfig.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG);
    return new RbacApiApplication(appConfig,
        injector.getInstance(Authorizer.class),
        authStore,
        jwtProvider(appConfig.getString(RbacApiAppConfig.TOKEN_KEY_PATH_CONFIG)),
        injector.getInstance(AuthenticateCallbackHandler.class),
        clusterId) {
      // The Swagger resource is registered after all the base resources, and only when
      // openapi.enable is true.
      @Override
      public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
        super.setupResources(config, appConfig);
        if (openApi) {
          config.register(new SwaggerFilesResource());
        }
      }
    };
  }

  /** A provider of the key pair in the PEM file, or one that issues no tokens if there is none. */
  private static JwtProvider jwtProvider(String keyPairPath) {
    // An empty path, which is the config default, yields a provider built without keys.
    if (keyPairPath.isEmpty()) {
      return new JwtProvider();
    }
    try (InputStream pem = new FileInputStream(keyPairPath)) {
      return new JwtProvider(PemUtils.loadKeyPair(pem));
    } catch (IOException e) {
      // An IOException from opening or reading the file becomes a ConfigException that names the
      // path.
      throw new ConfigException("Token key pair could not be read from " + keyPairPath + ": " + e);
    }
  }

  private static List<String> list(Object value) {
    if (value == null) {
      return Collections.emptyList();
    }
    // Splits on commas, trims each item and drops empty ones; for example, " a, ,b " gives [a, b],
    // and a null value gives an empty list.
    return Arrays.stream(value.toString().split(","))
        .map(String::trim)
        .filter(item -> !item.isEmpty())
        .collect(Collectors.toList());
  }

  private static List<URL> urls(List<String> listeners) {
    List<URL> urls = new ArrayList<>();
    for (String listener : listeners) {
      try {
        // Each listener must parse as a full URL; the first one that does not ends the conversion.
        urls.add(new URL(listener));
      } catch (MalformedURLException e) {
        throw new ConfigException("Invalid listener " + listener);
      }
    }
    return urls;
  }
}
