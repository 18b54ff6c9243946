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
import java.util.stream.Collectors;

/**
 * The auth store of the metadata cluster, kept in memory: this node is the only one, so it is
 * the master writer and its MDS URLs are the active nodes.
 */
public class InMemoryAuthStore implements AuthStore {

  private final DefaultAuthCache authCache;
  private final InMemoryAuthWriter writer;
  private final int brokerId;
  private final List<URL> nodeUrls = new ArrayList<>();

  public InMemoryAuthStore(RbacRoles rbacRoles, int brokerId) {
    this.authCache = new DefaultAuthCache(rbacRoles);
    this.writer = new InMemoryAuthWriter(authCache);
    this.brokerId = brokerId;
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
  }
}
