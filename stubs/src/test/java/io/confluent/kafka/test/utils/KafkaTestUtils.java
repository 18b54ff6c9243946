// Stand-in for Confluent's Kafka test utilities (not published):
// io.confluent.kafka.test.utils.KafkaTestUtils, helpers for tests that run servers.
package io.confluent.kafka.test.utils;

import io.confluent.rest.Application;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Helpers for tests that start servers. */
public class KafkaTestUtils {

  /** Prefixes of the names of the threads that the servers started by tests run. */
  private static final List<String> SERVER_THREAD_PREFIXES = Arrays.asList(
      Application.THREAD_NAME_PREFIX);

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
}
