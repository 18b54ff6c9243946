// Stand-in for Confluent Server's broker plug-in interface (not published):
// org.apache.kafka.server.http.MetadataServer, the HTTP server that a broker runs for its
// metadata plug-ins.
package org.apache.kafka.server.http;

import java.io.Closeable;
import java.util.Map;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Configurable;

/**
 * An HTTP server of a broker that serves metadata, and the applications of the metadata providers
 * (such as the Confluent authorizer) registered with it. The broker configures it, hands it to its
 * authorizer in the authorizer's configs under {@link #METADATA_SERVER_CONFIG}, starts the
 * authorizer, which registers its provider, and then starts the server.
 */
public interface MetadataServer extends Configurable, Closeable {

  /** The key of the authorizer's configs under which the broker hands it this server. */
  String METADATA_SERVER_CONFIG = "confluent.metadata.server.instance";

  /** Returns true if the broker configs set up the provider that this server serves. */
  boolean providerConfigured(Map<String, ?> configs);

  /** Registers a metadata provider, whose instances the injector hands out. */
  void registerMetadataProvider(String providerName, Injector injector);

  /** Starts serving, for the broker of the given cluster. */
  void start(ClusterResource clusterResource);

  /** Hands out the instances that a metadata provider shares with the server. */
  interface Injector {
    <T> T getInstance(Class<T> clazz);
  }
}
