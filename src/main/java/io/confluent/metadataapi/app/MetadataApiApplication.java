/*
 * Serves a cluster's id and its schema registry URLs as JSON under /v1/metadata. The constructor
 * keeps the values, and setupResources hands them to a single MetadataResource.
 */
package io.confluent.metadataapi.app;

import io.confluent.metadataapi.resources.MetadataResource;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;

import java.util.List;

import javax.ws.rs.core.Configurable;

import org.glassfish.jersey.jackson.JacksonFeature;

/** The broker's metadata API, at /v1/metadata. */
public class MetadataApiApplication extends Application<RestConfig> {

  public static final String PATH = "/v1/metadata";

  private final String clusterId;
  private final List<String> schemaRegistryUrls;

  public MetadataApiApplication(RestConfig config, String clusterId, List<String> schemaRegistryUrls) {
    super(config, PATH);
    this.clusterId = clusterId;
    this.schemaRegistryUrls = schemaRegistryUrls;
  }

  @Override
  public void setupResources(Configurable<?> config, RestConfig appConfig) {
    // Registers Jackson JSON support without Jackson's built-in exception mappers.
    config.register(JacksonFeature.withoutExceptionMappers());
    config.register(new MetadataResource(clusterId, schemaRegistryUrls));
  }
}
