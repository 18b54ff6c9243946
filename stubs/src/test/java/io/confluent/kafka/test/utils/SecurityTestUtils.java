// Stand-in for Confluent's Kafka test utilities (not published):
// io.confluent.kafka.test.utils.SecurityTestUtils, the clean-up of JVM-wide security settings.
package io.confluent.kafka.test.utils;

import javax.security.auth.login.Configuration;

/** Clears the JVM-wide security settings that a test may have made. */
public final class SecurityTestUtils {

  private static final String JAAS_CONFIG_PROPERTY = "java.security.auth.login.config";

  private SecurityTestUtils() {
  }

  /** Clears the JAAS login configuration: its system property and the installed instance. */
  public static void clearSecurityConfigs() {
    System.clearProperty(JAAS_CONFIG_PROPERTY);
    Configuration.setConfiguration(null);
  }
}
