/*
 * Builds metadata-server config keys from the prefix pattern, so "listeners" becomes
 * "confluent.metadata.server.listeners".
 */
package utils;

public class MdsConfigUtil {

  public static final String MDS_KAFKA_CONFIG_PREFIX = "confluent.metadata.server.%s";


  public static String DEFAULT_HTTP_LISTENER = "http://0.0.0.0:8090";
  public static String DEFAULT_HTTP_ADVERTISED_LISTENER = "http://localhost:8090";

  public static String withPrefix(String prop) {
    return String.format(MDS_KAFKA_CONFIG_PREFIX, prop);
  }
}
