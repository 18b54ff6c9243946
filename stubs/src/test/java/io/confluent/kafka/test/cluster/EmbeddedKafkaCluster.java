// Stand-in for Confluent's embedded Kafka test cluster (not published):
// io.confluent.kafka.test.cluster.EmbeddedKafkaCluster, a cluster of stand-in brokers
// (kafka.server.KafkaServer) in the test's JVM. There is no ZooKeeper: its connect string only
// names the cluster's in-memory ACL store (kafka.security.authorizer.AclAuthorizer).
package io.confluent.kafka.test.cluster;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.Endpoint;

/** A cluster of stand-in brokers, with a cluster id like Kafka's. */
public class EmbeddedKafkaCluster {

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final AtomicInteger NEXT_ZK_ID = new AtomicInteger();
  /** Ports of the default listeners: never bound, only told apart. */
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(19092);

  private final String clusterId = newClusterId();
  private final List<KafkaServer> brokers = new ArrayList<>();
  private String zkConnect;

  public EmbeddedKafkaCluster() {
  }

  /** Gives the cluster its ZooKeeper connect string, which names its ACL store. */
  public void startZooKeeper() {
    zkConnect = "localhost:2181/embedded-" + NEXT_ZK_ID.incrementAndGet();
  }

  /**
   * Starts brokers in parallel. If one fails to start, stops those of this call and throws the
   * ExecutionException whose cause is the broker's exception.
   */
  public void startBrokers(int numBrokers, Properties overrideProps) throws Exception {
    if (zkConnect == null) {
      throw new IllegalStateException("ZooKeeper has not been started");
    }
    List<KafkaServer> newBrokers = new ArrayList<>();
    for (int i = 0; i < numBrokers; i++) {
      Map<String, Object> configs = new HashMap<>();
      configs.put(KafkaConfig.BrokerIdProp(), String.valueOf(brokers.size() + i));
      configs.put(KafkaConfig.ZkConnectProp(), zkConnect);
      configs.put(KafkaConfig.ListenersProp(),
          "PLAINTEXT://localhost:" + NEXT_PORT.getAndIncrement());
      if (overrideProps != null) {
        overrideProps.forEach((name, value) -> configs.put(name.toString(), value));
      }
      newBrokers.add(new KafkaServer(configs, clusterId));
    }

    ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, numBrokers));
    try {
      List<Future<?>> futures = new ArrayList<>();
      for (KafkaServer broker : newBrokers) {
        futures.add(executor.submit(() -> {
          broker.startup();
          return null;
        }));
      }
      ExecutionException failure = null;
      for (Future<?> future : futures) {
        try {
          future.get();
        } catch (ExecutionException e) {
          if (failure == null) {
            failure = e;
          }
        }
      }
      if (failure != null) {
        newBrokers.forEach(KafkaServer::shutdown);
        throw failure;
      }
      brokers.addAll(newBrokers);
    } finally {
      executor.shutdownNow();
    }
  }

  public List<KafkaServer> brokers() {
    return Collections.unmodifiableList(brokers);
  }

  /** The {@code host:port} of each broker's listener of the given name, comma separated. */
  public String bootstrapServers(String listenerName) {
    String name = listenerName.toUpperCase(Locale.ROOT);
    return brokers.stream()
        .flatMap(broker -> broker.endpoints().stream())
        .filter(endpoint -> endpoint.listenerName().map(name::equals).orElse(false))
        .map(EmbeddedKafkaCluster::hostAndPort)
        .collect(Collectors.joining(","));
  }

  /** The {@code host:port} of each broker's first listener, comma separated. */
  public String bootstrapServers() {
    return brokers.stream()
        .flatMap(broker -> broker.endpoints().stream().limit(1))
        .map(EmbeddedKafkaCluster::hostAndPort)
        .collect(Collectors.joining(","));
  }

  public String zkConnect() {
    return zkConnect;
  }

  public String clusterId() {
    return clusterId;
  }

  /** Stops the brokers. */
  public void shutdown() {
    brokers.forEach(KafkaServer::shutdown);
    brokers.clear();
  }

  private static String hostAndPort(Endpoint endpoint) {
    return (endpoint.host() == null ? "localhost" : endpoint.host()) + ":" + endpoint.port();
  }

  /** 16 random bytes, URL-safe base64 without padding, as Kafka's cluster ids. */
  private static String newClusterId() {
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
