/*
 * An in-memory AuthStore for tests that reports itself as the master writer and serves a fixed
 * local URL for each protocol. Reads go to the cache passed to the constructor, and writes go
 * through a StubAuthWriter built over that same cache. No configuration, startup or shutdown work
 * is done.
 */
package functional.stubs;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import utils.MdsConfigUtil;

public class StubAuthStore implements AuthStore {


  private final StubAuthWriter authWriter;
  private AuthCache authCache;

  public StubAuthStore(AuthCache authCache) {
    this.authCache = authCache;
    // The cast means the given cache must be a DefaultAuthCache, or the constructor throws
    // ClassCastException.
    authWriter = new StubAuthWriter((DefaultAuthCache) authCache);
  }

  @Override
  public void configure(Map<String, ?> props) {
  }

  @Override
  public CompletionStage<Void> startReader() {
    return null;
  }

  @Override
  public void startService(Collection<URL> nodeUrls) {
  }

  @Override
  public Integer masterWriterId() {
    // Reporting writer id 0 and master status true makes this node always act as the writer.
    return 0;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public AuthWriter writer() {
    return authWriter;
  }

  @Override
  public boolean isMasterWriter() {
    return true;
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    try {
      // Only the exact string "http" picks the HTTP listener; any other value, including null,
      // falls through to the HTTPS URL.
      if ("http".equals(protocol)) {
        return new URL(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
      }
      return new URL("https://localhost:8090");
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    try {
      // Each call returns one node, this one, so the active node list always has size 1.
      if ("http".equals(protocol)) {
        return Collections.singletonList(new URL(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER));
      }
      return Collections.singletonList(new URL("https://localhost:8090"));
    }catch (MalformedURLException e) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public void close() throws IOException {
  }
}
