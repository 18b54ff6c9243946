/*
 * Models the path and the cluster IDs, keyed by cluster type, that a role binding or action
 * applies to, with a Builder to assemble them. The constructor copies clusters into a TreeMap, so
 * types iterate in sorted order, which clusterType relies on to pick the sub-cluster; equality
 * compares the path and cluster map directly.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The clusters a role binding or an action applies to: a Kafka cluster and optionally one
 * sub-cluster (connect, schema registry or ksql), with an optional path above them.
 */
public class Scope {

  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  /**
   * The scope with no path and no clusters; its kafkaClusterId is null and its clusterType is
   * kafka-cluster.
   */
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    // Null path or clusters, as from JSON that omits them, become empty; otherwise both are
    // copied, so later changes to the caller's collections do not alter the scope.
    this.path = path == null ? Collections.emptyList() : new ArrayList<>(path);
    this.clusters = clusters == null ? Collections.emptyMap() : new TreeMap<>(clusters);
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Builder().withKafkaCluster(kafkaClusterId).build();
  }

  /**
   * Empty paths are left out of the JSON, and the constructor turns a missing path back into an
   * empty list, so such a scope reads back equal.
   */
  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> path() {
    return Collections.unmodifiableList(path);
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return Collections.unmodifiableMap(clusters);
  }

  public String kafkaClusterId() {
    // Null when the scope has no kafka-cluster entry, as for ROOT_SCOPE.
    return clusters.get(KAFKA_CLUSTER_TYPE);
  }

  /**
   * Returns the type of the innermost cluster of this scope: the sub-cluster type if there is
   * one, else kafka-cluster.
   */
  public String clusterType() {
    // Keys are sorted, so with several other types the alphabetically first wins; example:
    // {kafka-cluster=k1, connect-cluster=c1} gives connect-cluster.
    return clusters.keySet().stream()
        .filter(type -> !KAFKA_CLUSTER_TYPE.equals(type))
        .findFirst()
        .orElse(KAFKA_CLUSTER_TYPE);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }

  public static class Builder {
    private final List<String> path;
    /**
     * Adding the same cluster type twice keeps the last ID.
     */
    private final Map<String, String> clusters = new HashMap<>();

    public Builder(String... path) {
      // A builder created with no arguments gives an empty path.
      this.path = Arrays.asList(path);
    }

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      // The Scope constructor copies both collections, so changing the builder afterwards does not
      // affect scopes already built.
      return new Scope(path, clusters);
    }
  }
}
