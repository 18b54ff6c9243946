package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The kinds of cluster a scope can name, each with its scope key and its resource types. */
public enum ClusterType {
  KAFKA_CLUSTER(Scope.KAFKA_CLUSTER_TYPE, "Cluster", "Group", "Topic", "TransactionalId"),
  CONNECT_CLUSTER("connect-cluster", "Connector"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster", "Subject"),
  KSQL_CLUSTER("ksql-cluster", "KsqlCluster");

  private final String scopeKey;
  private final List<ResourceType> resourceTypes;

  ClusterType(String scopeKey, String... resourceTypes) {
    this.scopeKey = scopeKey;
    this.resourceTypes = Arrays.stream(resourceTypes).map(ResourceType::new).collect(Collectors.toList());
  }

  public String scopeKey() {
    return scopeKey;
  }

  public List<ResourceType> resourceTypes() {
    return resourceTypes;
  }

  /** Returns the type of the innermost cluster of the scope, or null if the key is unknown. */
  public static ClusterType of(Scope scope) {
    return fromScopeKey(scope.clusterType());
  }

  public static ClusterType fromScopeKey(String scopeKey) {
    return Arrays.stream(values()).filter(t -> t.scopeKey.equals(scopeKey)).findFirst().orElse(null);
  }
}
