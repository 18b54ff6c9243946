/*
 * Answers one VisibilityRequest in the same JSON shape, with a ClusterVisibility for the Kafka
 * cluster and one per listed sub-cluster id, in the order of the request.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Whether a principal can see each cluster of a {@link VisibilityRequest}. */
public class VisibilityResponse {

  @JsonProperty("kafka-cluster")
  public final ClusterVisibility kafkaCluster;

  @JsonProperty("connect-clusters")
  public final List<ClusterVisibility> connectClusters;

  @JsonProperty("schema-registry-clusters")
  public final List<ClusterVisibility> schemaRegistryClusters;

  @JsonProperty("ksql-clusters")
  public final List<ClusterVisibility> ksqlClusters;

  @JsonCreator
  public VisibilityResponse(
      @JsonProperty("kafka-cluster") ClusterVisibility kafkaCluster,
      @JsonProperty("connect-clusters") List<ClusterVisibility> connectClusters,
      @JsonProperty("schema-registry-clusters") List<ClusterVisibility> schemaRegistryClusters,
      @JsonProperty("ksql-clusters") List<ClusterVisibility> ksqlClusters) {
    this.kafkaCluster = kafkaCluster;
    // The lists are stored as given; the resource builds them in the order of the request's ids.
    this.connectClusters = connectClusters;
    this.schemaRegistryClusters = schemaRegistryClusters;
    this.ksqlClusters = ksqlClusters;
  }

  /**
   * A cluster id and whether the principal has any role binding in that cluster's scope.
   */
  public static class ClusterVisibility {
    @JsonProperty("id")
    public final String id;

    @JsonProperty("visible")
    public final boolean visible;

    @JsonCreator
    public ClusterVisibility(@JsonProperty("id") String id,
                             @JsonProperty("visible") boolean visible) {
      this.id = id;
      this.visible = visible;
    }
  }
}
