// Stand-in for Confluent Server's broker plug-in interface (not published):
// org.apache.kafka.server.http.MetadataServerFactory, which creates a broker's metadata server.
package org.apache.kafka.server.http;

import java.util.Map;
import java.util.ServiceLoader;

import org.apache.kafka.common.ClusterResource;

/** Creates the metadata server of a broker from its configs; {@link #none()} if it needs none. */
public final class MetadataServerFactory {

  public static final String HTTP_SERVER_LISTENERS_CONFIG = "confluent.http.server.listeners";
  public static final String METADATA_SERVER_LISTENERS_CONFIG = "confluent.metadata.server.listeners";

  private static final MetadataServer NONE = new MetadataServer() {
    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public boolean providerConfigured(Map<String, ?> configs) {
      return false;
    }

    @Override
    public void registerMetadataProvider(String providerName, Injector injector) {
    }

    @Override
    public void start(ClusterResource clusterResource) {
    }

    @Override
    public void close() {
    }
  };

  private MetadataServerFactory() {
  }

  public static MetadataServer none() {
    return NONE;
  }

  /**
   * Returns the metadata server that the service loader finds, configured, if the configs set an
   * HTTP or metadata server listener; a metadata server listener needs the server's provider too.
   */
  public static MetadataServer create(Map<String, ?> configs) {
    boolean httpServer = isSet(configs.get(HTTP_SERVER_LISTENERS_CONFIG));
    boolean metadataServer = isSet(configs.get(METADATA_SERVER_LISTENERS_CONFIG));
    if (!httpServer && !metadataServer) {
      return NONE;
    }
    for (MetadataServer server : ServiceLoader.load(MetadataServer.class)) {
      if (!metadataServer || server.providerConfigured(configs)) {
        server.configure(configs);
        return server;
      }
    }
    return NONE;
  }

  private static boolean isSet(Object listeners) {
    return listeners != null && !listeners.toString().trim().isEmpty();
  }
}
