// Stand-in for Confluent's rest-utils (not published): io.confluent.rest.Application, a JAX-RS
// application served by Jersey in an embedded Jetty server.
package io.confluent.rest;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.common.config.ConfigException;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * A JAX-RS application at a context path. Subclasses register their resources and providers in
 * {@link #setupResources}; {@link #start} serves the application alone on its configured
 * listeners, {@link #createServer} serves several applications on one server.
 */
public abstract class Application<T extends RestConfig> {

  /** Prefix of the names of the server's threads. */
  public static final String THREAD_NAME_PREFIX = "rest-server";

  private static final long STOP_TIMEOUT_MS = 3000;

  private final T config;
  private final String path;
  private Server server;

  public Application(T config) {
    this(config, "/");
  }

  public Application(T config, String path) {
    this.config = config;
    this.path = path;
  }

  public T getConfiguration() {
    return config;
  }

  public String getPath() {
    return path;
  }

  /** Registers the application's resources, filters and providers on {@code config}. */
  public abstract void setupResources(Configurable<?> config, T appConfig);

  /** A servlet context at {@link #getPath()} serving this application through Jersey. */
  public Handler createHandler() {
    ResourceConfig resourceConfig = new ResourceConfig();
    // No auto-discovered features (e.g. Jackson's own exception mappers): the subclass registers
    // everything it needs.
    resourceConfig.property(CommonProperties.FEATURE_AUTO_DISCOVERY_DISABLE, true);
    resourceConfig.property(CommonProperties.METAINF_SERVICES_LOOKUP_DISABLE, true);
    // Error responses keep the entity written by the exception mappers (no servlet error page).
    resourceConfig.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
    resourceConfig.property(ServerProperties.WADL_FEATURE_DISABLE, true);
    setupResources(resourceConfig, config);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath(path);
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
    return context;
  }

  /**
   * A server (not started) with a connector for each of {@code listenerConfig}'s listeners
   * ({@code http://} or {@code https://}, port 0 for any free port) serving {@code apps}.
   */
  public static Server createServer(RestConfig listenerConfig,
                                    List<? extends Application<?>> apps) {
    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setName(THREAD_NAME_PREFIX);
    Server server = new Server(threadPool);
    server.addBean(new ScheduledExecutorScheduler(THREAD_NAME_PREFIX + "-scheduler", false));
    server.setStopAtShutdown(true);

    SslContextFactory.Server sslContextFactory = null;
    for (String listener : listenerConfig.getList(RestConfig.LISTENERS_CONFIG)) {
      URI uri = parseListener(listener);
      HttpConfiguration httpConfig = new HttpConfiguration();
      ServerConnector connector;
      if (uri.getScheme().equals("https")) {
        if (sslContextFactory == null) {
          sslContextFactory = sslContextFactory(listenerConfig);
        }
        httpConfig.addCustomizer(new SecureRequestCustomizer());
        connector = new ServerConnector(server,
            new SslConnectionFactory(sslContextFactory, "http/1.1"),
            new HttpConnectionFactory(httpConfig));
      } else {
        connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
      }
      connector.setHost(uri.getHost());
      connector.setPort(uri.getPort());
      server.addConnector(connector);
    }

    ContextHandlerCollection contexts = new ContextHandlerCollection();
    for (Application<?> app : apps) {
      contexts.addHandler(app.createHandler());
    }
    server.setHandler(contexts);
    server.setStopTimeout(STOP_TIMEOUT_MS);
    return server;
  }

  /** Serves this application alone on the listeners of its configuration. */
  public void start() throws Exception {
    server = createServer(config, Collections.singletonList(this));
    try {
      server.start();
    } catch (Exception e) {
      server.stop();
      throw e;
    }
  }

  /** Stops the server and waits for its threads to end. */
  public void stop() throws Exception {
    if (server != null) {
      server.stop();
      server.join();
    }
  }

  /** Waits until the server has stopped. */
  public void join() throws InterruptedException {
    server.join();
  }

  private static URI parseListener(String listener) {
    URI uri;
    try {
      uri = new URI(listener);
    } catch (Exception e) {
      throw new ConfigException(RestConfig.LISTENERS_CONFIG, listener, "not a URL");
    }
    if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
      throw new ConfigException(RestConfig.LISTENERS_CONFIG, listener, "not http or https");
    }
    if (uri.getPort() < 0) {
      throw new ConfigException(RestConfig.LISTENERS_CONFIG, listener, "a port is needed");
    }
    return uri;
  }

  private static SslContextFactory.Server sslContextFactory(RestConfig config) {
    SslContextFactory.Server factory = new SslContextFactory.Server();
    String keystore = config.getString(RestConfig.SSL_KEYSTORE_LOCATION_CONFIG);
    if (!keystore.isEmpty()) {
      factory.setKeyStorePath(keystore);
      factory.setKeyStorePassword(
          config.getPassword(RestConfig.SSL_KEYSTORE_PASSWORD_CONFIG).value());
      factory.setKeyManagerPassword(config.getPassword(RestConfig.SSL_KEY_PASSWORD_CONFIG).value());
    }
    String truststore = config.getString(RestConfig.SSL_TRUSTSTORE_LOCATION_CONFIG);
    if (!truststore.isEmpty()) {
      factory.setTrustStorePath(truststore);
      factory.setTrustStorePassword(
          config.getPassword(RestConfig.SSL_TRUSTSTORE_PASSWORD_CONFIG).value());
    }
    String clientAuth = config.getString(RestConfig.SSL_CLIENT_AUTHENTICATION_CONFIG);
    if (RestConfig.SSL_CLIENT_AUTHENTICATION_REQUIRED.equals(clientAuth)) {
      factory.setNeedClientAuth(true);
    } else if (RestConfig.SSL_CLIENT_AUTHENTICATION_REQUESTED.equals(clientAuth)) {
      factory.setWantClientAuth(true);
    }
    return factory;
  }
}
