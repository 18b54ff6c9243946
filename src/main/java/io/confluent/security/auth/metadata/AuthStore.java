package io.confluent.security.auth.metadata;

import java.io.Closeable;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Configurable;

/** The store of role bindings, ACLs and user groups: a cache to read and a writer to change it. */
public interface AuthStore extends Configurable, Closeable {

  /** Starts reading the store into the cache; completes when the cache is up to date. */
  CompletionStage<Void> startReader();

  /** Starts the store's service on the nodes of the given MDS URLs. */
  void startService(Collection<URL> nodeUrls);

  AuthCache authCache();

  AuthWriter writer();

  boolean isMasterWriter();

  Integer masterWriterId();

  /** Returns the URL of the master writer's MDS for the given protocol (http or https). */
  URL masterWriterUrl(String protocol);

  /** Returns the URLs of the active MDS nodes for the given protocol (http or https). */
  Collection<URL> activeNodeUrls(String protocol);
}
