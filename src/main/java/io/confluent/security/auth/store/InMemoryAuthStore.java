package io.confluent.security.auth.store;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.rbac.RbacRoles;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The auth store of the metadata cluster, kept in memory: this node is the only one, so it is
 * the master writer and its MDS URLs are the active nodes. It stands in for the metadata
 * cluster's auth topic: there is one store per metadata cluster in the JVM, published under the
 * {@code host:port} of the metadata brokers, where the brokers of other clusters find it by
 * confluent.metadata.bootstrap.servers and authorize from it.
 */
public class InMemoryAuthStore implements AuthStore {

  /** The stores of the metadata clusters in this JVM, by the host:port of their brokers. */
  private static final Map<String, InMemoryAuthStore> PUBLISHED = new ConcurrentHashMap<>();

  private final DefaultAuthCache authCache;
  private final InMemoryAuthWriter writer;
  private final int brokerId;
  private final List<URL> nodeUrls = new ArrayList<>();

  public InMemoryAuthStore(RbacRoles rbacRoles, int brokerId) {
    this.authCache = new DefaultAuthCache(rbacRoles);
    this.writer = new InMemoryAuthWriter(authCache);
    this.brokerId = brokerId;
  }

  /** Makes this store found under each of the given host:port addresses, until it is closed. */
  public void publish(Collection<String> addresses) {
    addresses.forEach(address -> PUBLISHED.put(address, this));
  }

  /** The store published under the host:port address, or null. */
  public static InMemoryAuthStore find(String address) {
    return PUBLISHED.get(address);
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public CompletionStage<Void> startReader() {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public synchronized void startService(Collection<URL> nodeUrls) {
    this.nodeUrls.clear();
    this.nodeUrls.addAll(nodeUrls);
  }

  @Override
  public DefaultAuthCache authCache() {
    return authCache;
  }

  @Override
  public AuthWriter writer() {
    return writer;
  }

  @Override
  public boolean isMasterWriter() {
    return true;
  }

  @Override
  public Integer masterWriterId() {
    return brokerId;
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    return activeNodeUrls(protocol).stream().findFirst().orElse(null);
  }

  @Override
  public synchronized Collection<URL> activeNodeUrls(String protocol) {
    return nodeUrls.stream().filter(url -> url.getProtocol().equals(protocol)).collect(Collectors.toList());
  }

  @Override
  public void close() {
    PUBLISHED.values().removeIf(store -> store == this);
  }
}
