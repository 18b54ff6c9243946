/*
 * Fluent builder for authorizer Scopes rooted at one Kafka cluster, optionally with a single
 * Connect, Schema Registry or KSQL sub-cluster stored under its cluster-type key. The class also
 * has static helpers that read ids from a built Scope's cluster map.
 */
package utils;

import io.confluent.security.authorizer.Scope;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;

public class ScopeBuilder {

  final String kafkaClusterId;

  public static ScopeBuilder withKafka(String kafkaClusterId) {
    return new ScopeBuilder(kafkaClusterId);
  }

  final Map<String, String> subClusters = new HashMap<>();

  private ScopeBuilder(String kafkaClusterId) {
    this.kafkaClusterId = kafkaClusterId;
  }

  public ScopeBuilder withConnect(String connectClusterId) {
    subClusters.put("connect-cluster", connectClusterId);
    return this;
  }

  public ScopeBuilder withSR(String schemaRegistryClusterId) {
    subClusters.put("schema-registry-cluster", schemaRegistryClusterId);
    return this;
  }

  public ScopeBuilder withKSQL(String ksqlClusterId) {
    subClusters.put("ksql-cluster", ksqlClusterId);
    return this;
  }

  /**
   * Each with-method uses its own key, so calling two of them leaves two entries and fails the
   * assertion; calling the same one twice just overwrites the id.
   */
  public Scope build() {
    Scope.Builder builder = new Scope.Builder().withKafkaCluster(kafkaClusterId);
    if (subClusters.size() == 0) {
      return builder.build();
    }
    Assert.assertTrue("Should only be one subcluster defined", subClusters.size() <= 1);
    Map.Entry<String, String> entry = subClusters.entrySet().iterator().next();
    builder.withCluster(entry.getKey(), entry.getValue());
    return builder.build();
  }

  /**
   * True when the scope's cluster map has more than one entry.
   */
  public static boolean hasSubCluster(Scope scope) {
    return scope.clusters().size() > 1;
  }

  public static String getKafkaClusterId(Scope scope) {
    return scope.clusters().get("kafka-cluster");
  }

  public static String getConnectClusterId(Scope scope) {
    return scope.clusters().get("connect-cluster");
  }

}
