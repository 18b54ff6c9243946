/*
 * Answers GET id with the cluster id and the Kafka cluster scope built from it, and GET
 * schemaRegistryUrls with the URL list given at construction. Both are JSON, relative to the
 * application's path.
 */
package io.confluent.metadataapi.resources;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** What the broker tells about its cluster. */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class MetadataResource {

  private final String clusterId;
  private final List<String> schemaRegistryUrls;

  public MetadataResource(String clusterId, List<String> schemaRegistryUrls) {
    this.clusterId = clusterId;
    this.schemaRegistryUrls = schemaRegistryUrls;
  }

  @GET
  @Path("id")
  public ClusterId id() {
    // The scope is derived from the same id on each call, so both fields always name the same
    // cluster.
    return new ClusterId(clusterId, Scope.kafkaClusterScope(clusterId));
  }

  @GET
  @Path("schemaRegistryUrls")
  public List<String> schemaRegistryUrls() {
    // Returns the list held in the field as it is.
    return schemaRegistryUrls;
  }
}
