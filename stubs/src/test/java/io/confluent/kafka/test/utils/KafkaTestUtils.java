// Stand-in for Confluent's Kafka test utilities (not published):
// io.confluent.kafka.test.utils.KafkaTestUtils, helpers for tests that run servers and clients.
package io.confluent.kafka.test.utils;

import io.confluent.rest.Application;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;

/** Helpers for tests that start servers. */
public class KafkaTestUtils {

  /** Prefixes of the names of the threads that the servers started by tests run. */
  private static final List<String> SERVER_THREAD_PREFIXES = Arrays.asList(
      Application.THREAD_NAME_PREFIX, "ldap-group-manager", "confluent-acl-migration");

  private static final long THREAD_CLEANUP_TIMEOUT_MS = 10_000;
  private static final long THREAD_CLEANUP_POLL_MS = 100;

  private KafkaTestUtils() {
  }

  /**
   * Waits for the threads of all servers to end, and fails, naming them, if some are still
   * running after about ten seconds.
   */
  public static void verifyThreadCleanup() {
    long deadline = System.currentTimeMillis() + THREAD_CLEANUP_TIMEOUT_MS;
    List<Thread> remaining = serverThreads();
    while (!remaining.isEmpty() && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(THREAD_CLEANUP_POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
      remaining = serverThreads();
    }
    if (!remaining.isEmpty()) {
      throw new AssertionError("Server threads still running: " + remaining.stream()
          .map(Thread::getName).sorted().collect(Collectors.joining(", ")));
    }
  }

  private static List<Thread> serverThreads() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(Thread::isAlive)
        .filter(thread -> SERVER_THREAD_PREFIXES.stream().anyMatch(thread.getName()::startsWith))
        .collect(Collectors.toList());
  }

  /** Builds Kafka clients for a cluster's listener, with its security settings. */
  public static class ClientBuilder {

    private final String bootstrapServers;
    private final SecurityProtocol securityProtocol;
    private final String saslMechanism;
    private final String jaasConfig;

    /** The SASL mechanism and JAAS config may be null, for listeners without SASL. */
    public ClientBuilder(String bootstrapServers, SecurityProtocol securityProtocol,
                         String saslMechanism, String jaasConfig) {
      this.bootstrapServers = bootstrapServers;
      this.securityProtocol = securityProtocol;
      this.saslMechanism = saslMechanism;
      this.jaasConfig = jaasConfig;
    }

    public AdminClient buildAdminClient() {
      return AdminClient.create(clientProps());
    }

    private Properties clientProps() {
      Properties props = new Properties();
      props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
      props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, securityProtocol.name);
      if (saslMechanism != null) {
        props.put(SaslConfigs.SASL_MECHANISM, saslMechanism);
      }
      if (jaasConfig != null) {
        props.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig);
      }
      return props;
    }
  }
}
