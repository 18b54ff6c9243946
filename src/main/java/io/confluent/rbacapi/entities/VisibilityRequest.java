/*
 * Carries one visibility query as JSON: a Kafka cluster id and the lists of Connect, Schema
 * Registry and ksqlDB cluster ids under it. Jackson builds it through the annotated constructor.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** A Kafka cluster and the sub-clusters in it whose visibility to a principal is asked for. */
public class VisibilityRequest {

  @JsonProperty("kafka-cluster")
  public final String kafkaClusterId;

  @JsonProperty("connect-clusters")
  public final List<String> connectClusterIds;

  @JsonProperty("schema-registry-clusters")
  public final List<String> schemaRegistryClusterIds;

  @JsonProperty("ksql-clusters")
  public final List<String> ksqlClusterIds;

  @JsonCreator
  public VisibilityRequest(@JsonProperty("kafka-cluster") String kafkaClusterId,
                           @JsonProperty("connect-clusters") List<String> connectClusterIds,
                           @JsonProperty("schema-registry-clusters") List<String> schemaRegistryClusterIds,
                           @JsonProperty("ksql-clusters") List<String> ksqlClusterIds) {
    // The Kafka cluster id is kept as sent and may be null, unlike the lists.
    this.kafkaClusterId = kafkaClusterId;
    // A list left out of the JSON becomes empty, so callers can stream every list without a null
    // check.
    this.connectClusterIds = orEmpty(connectClusterIds);
    this.schemaRegistryClusterIds = orEmpty(schemaRegistryClusterIds);
    this.ksqlClusterIds = orEmpty(ksqlClusterIds);
  }

  private static List<String> orEmpty(List<String> ids) {
    return ids == null ? Collections.emptyList() : ids;
  }
}
