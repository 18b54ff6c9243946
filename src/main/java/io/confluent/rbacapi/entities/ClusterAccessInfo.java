/*
 * Immutable JSON value of the operations allowed on a cluster and, keyed by resource type name, on
 * its resources, with value equality over both fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The access operations a principal has on a cluster, and on each resource type in it. */
public class ClusterAccessInfo {

  private final List<String> clusterAccess;
  private final Map<String, List<String>> resourcesAccess;

  @JsonCreator
  public ClusterAccessInfo(@JsonProperty("clusterAccess") List<String> clusterAccess,
                           @JsonProperty("resourcesAccess") Map<String, List<String>> resourcesAccess) {
    this.clusterAccess = clusterAccess;
    this.resourcesAccess = resourcesAccess;
  }

  @JsonProperty("clusterAccess")
  public List<String> getClusterAccess() {
    return clusterAccess;
  }

  @JsonProperty("resourcesAccess")
  public Map<String, List<String>> getResourcesAccess() {
    return resourcesAccess;
  }

  @Override
  public boolean equals(Object o) {
    // Compares both collections by content with null-safe equality, so equal lists and maps match
    // even across different implementations, while a null field equals only null.
    return o instanceof ClusterAccessInfo
        && Objects.equals(clusterAccess, ((ClusterAccessInfo) o).clusterAccess)
        && Objects.equals(resourcesAccess, ((ClusterAccessInfo) o).resourcesAccess);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterAccess, resourcesAccess);
  }

  @Override
  public String toString() {
    // Prints the list and the map with their own toString, for example ClusterAccessInfo([Read],
    // {Topic=[Write]}).
    return "ClusterAccessInfo(" + clusterAccess + ", " + resourcesAccess + ")";
  }
}
