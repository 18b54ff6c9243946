// Stand-in for Confluent Server's broker (not published; the Apache Kafka broker jar holds its own
// kafka.server.KafkaServer, without metadataServer()): kafka.server.KafkaServer, as a plain host
// of the broker plug-ins. It creates, starts and stops the metadata server and the authorizer; it
// does not speak the Kafka protocol and opens no Kafka sockets.
package kafka.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;
import org.apache.kafka.server.http.MetadataServer;
import org.apache.kafka.server.http.MetadataServerFactory;

/**
 * A broker of a cluster, reduced to the host of its plug-ins: the metadata server and the
 * authorizer named by {@code authorizer.class.name}.
 */
public class KafkaServer {

  private final Map<String, Object> configs;
  private final String clusterId;
  private MetadataServer metadataServer;
  private Authorizer authorizer;
  private boolean shutDown;

  public KafkaServer(Map<String, Object> configs, String clusterId) {
    this.configs = Collections.unmodifiableMap(new HashMap<>(configs));
    this.clusterId = clusterId;
  }

  /**
   * Creates the metadata server, creates, configures and starts the authorizer, and starts the
   * metadata server. If a step fails, closes what it created and throws the step's exception.
   */
  public void startup() throws Exception {
    try {
      List<Endpoint> endpoints = endpoints();
      metadataServer = MetadataServerFactory.create(configs);
      Object authorizerClass = configs.get(KafkaConfig.AuthorizerClassNameProp());
      if (authorizerClass != null && !authorizerClass.toString().trim().isEmpty()) {
        authorizer = Utils.newInstance(authorizerClass.toString().trim(), Authorizer.class);
        Map<String, Object> authorizerConfigs = new HashMap<>(configs);
        authorizerConfigs.put(MetadataServer.METADATA_SERVER_CONFIG, metadataServer);
        authorizer.configure(authorizerConfigs);
        ServerInfo serverInfo =
            new ServerInfo(new ClusterResource(clusterId), brokerId(), endpoints);
        for (CompletionStage<Void> future : authorizer.start(serverInfo).values()) {
          awaitStarted(future);
        }
      }
      metadataServer.start(new ClusterResource(clusterId));
    } catch (Throwable e) {
      shutdown();
      throw e;
    }
  }

  /**
   * Closes the metadata server, then the authorizer, once; failures are logged rather than
   * thrown.
   */
  public void shutdown() {
    if (shutDown) {
      return;
    }
    shutDown = true;
    if (metadataServer != null) {
      Utils.closeQuietly(metadataServer, "metadataServer");
    }
    if (authorizer != null) {
      Utils.closeQuietly(authorizer, "authorizer");
    }
  }

  /** The authorizer, empty if the configs name none. */
  public Optional<Authorizer> authorizer() {
    return Optional.ofNullable(authorizer);
  }

  public MetadataServer metadataServer() {
    return metadataServer;
  }

  private int brokerId() {
    // A missing broker.id ends in a NumberFormatException here, whereas Kafka's broker can
    // generate an id.
    return Integer.parseInt(String.valueOf(configs.get(KafkaConfig.BrokerIdProp())).trim());
  }

  /**
   * The endpoints of the {@code listeners} config ({@code NAME://host:port,...}); a listener's
   * security protocol comes from {@code listener.security.protocol.map}, or is its name.
   */
  public List<Endpoint> endpoints() {
    Map<String, SecurityProtocol> protocols = securityProtocolMap();
    List<Endpoint> endpoints = new ArrayList<>();
    Object listeners = configs.get(KafkaConfig.ListenersProp());
    if (listeners == null) {
      return endpoints;
    }
    for (String listener : listeners.toString().split(",")) {
      listener = listener.trim();
      if (listener.isEmpty()) {
        continue;
      }
      int separator = listener.indexOf("://");
      int colon = listener.lastIndexOf(':');
      if (separator <= 0 || colon <= separator) {
        throw new ConfigException(KafkaConfig.ListenersProp(), listeners,
            "Invalid listener " + listener);
      }
      String name = listener.substring(0, separator).toUpperCase(Locale.ROOT);
      String host = listener.substring(separator + 3, colon).replace("[", "").replace("]", "");
      int port;
      try {
        port = Integer.parseInt(listener.substring(colon + 1));
      } catch (NumberFormatException e) {
        throw new ConfigException(KafkaConfig.ListenersProp(), listeners,
            "Invalid port in " + listener);
      }
      SecurityProtocol protocol =
          protocols.containsKey(name) ? protocols.get(name) : securityProtocol(name);
      endpoints.add(new Endpoint(name, protocol, host.isEmpty() ? null : host, port));
    }
    return endpoints;
  }

  private Map<String, SecurityProtocol> securityProtocolMap() {
    Map<String, SecurityProtocol> protocols = new HashMap<>();
    Object map = configs.get(KafkaConfig.ListenerSecurityProtocolMapProp());
    if (map == null) {
      return protocols;
    }
    for (String entry : map.toString().split(",")) {
      String[] nameAndProtocol = entry.trim().split(":");
      if (nameAndProtocol.length != 2) {
        throw new ConfigException(KafkaConfig.ListenerSecurityProtocolMapProp(), map,
            "Invalid entry " + entry);
      }
      protocols.put(nameAndProtocol[0].trim().toUpperCase(Locale.ROOT),
          securityProtocol(nameAndProtocol[1].trim()));
    }
    return protocols;
  }

  private static SecurityProtocol securityProtocol(String name) {
    try {
      return SecurityProtocol.forName(name);
    } catch (IllegalArgumentException e) {
      throw new ConfigException("No security protocol for listener " + name);
    }
  }

  /** Waits for an authorizer start-up future, throwing the exception it failed with. */
  private static void awaitStarted(CompletionStage<Void> future) throws Exception {
    try {
      future.toCompletableFuture().get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof Exception) {
        throw (Exception) e.getCause();
      }
      throw e;
    }
  }

  /** What the broker tells its authorizer about itself. */
  private static class ServerInfo implements AuthorizerServerInfo {

    private final ClusterResource clusterResource;
    private final int brokerId;
    private final List<Endpoint> endpoints;

    ServerInfo(ClusterResource clusterResource, int brokerId, List<Endpoint> endpoints) {
      this.clusterResource = clusterResource;
      this.brokerId = brokerId;
      this.endpoints = Collections.unmodifiableList(endpoints);
    }

    @Override
    public ClusterResource clusterResource() {
      return clusterResource;
    }

    @Override
    public int brokerId() {
      return brokerId;
    }

    @Override
    public Collection<Endpoint> endpoints() {
      return endpoints;
    }

    @Override
    public Endpoint interBrokerEndpoint() {
      // The first listener stands in for the inter-broker one; Kafka's broker picks it by
      // inter.broker.listener.name or security.inter.broker.protocol.
      return endpoints.isEmpty() ? null : endpoints.get(0);
    }
  }
}
