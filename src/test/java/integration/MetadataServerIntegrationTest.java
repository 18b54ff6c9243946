/*
 * Integration tests that start real embedded brokers and check which authorizer and metadata
 * server each broker ends up with for a given mix of authorizer, HTTP-listener and
 * metadata-listener settings. Each test builds its settings, starts either a plain
 * EmbeddedKafkaCluster or an RbacClusters pair, then inspects one broker's authorizer() and
 * metadataServer() and the REST application paths it serves. A test stores whatever it starts in
 * one of two fields so that tearDown can stop it. Without an authorizer, only the
 * HTTP-listener-only case yields a MetadataServerImpl; with ConfluentServerAuthorizer, metadata
 * listeners add a "/security" application after "/v1/metadata".
 */
package integration;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.brokerplugin.MetadataServerImpl;
import io.confluent.rest.Application;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.server.http.MetadataServerFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTest.class)
public class MetadataServerIntegrationTest {

  /**
   * Set only by the tests that use the RBAC cluster pair; stays null when the RbacClusters
   * constructor throws, so tearDown then skips its shutdown.
   */
  private RbacClusters clusters;
  /**
   * Set only by the tests that need a single broker without an authorizer; each test assigns at
   * most one of the two fields.
   */
  private EmbeddedKafkaCluster cluster;

  @After
  public void tearDown() {
    // The finally block still clears the security settings and runs the thread check when a
    // shutdown throws, so one failing test does not leave settings or threads behind for the next.
    try {
      if (clusters != null) {
        clusters.shutdown();
      }
      if (cluster != null) {
        cluster.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      // Runs after both shutdowns, so any threads the clusters left running are still alive when
      // this check runs.
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void noAuthorizer_noHttpOrMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    // An empty class name leaves the broker without an authorizer, which the assertion below
    // checks through the empty option.
    properties.put("authorizer.class.name", "");
    // Empty listener values switch off both servers, the baseline the other no-authorizer tests
    // change one field at a time.
    properties.put("confluent.http.server.listeners", "");
    properties.put("confluent.metadata.server.listeners", "");
    properties.put("confluent.metadata.server.advertised.listeners", "");

    cluster.startBrokers(1, properties);
    KafkaServer broker = cluster.brokers().get(0);

    // authorizer() returns an option, so isEmpty means no authorizer was created at all.
    Assert.assertTrue(broker.authorizer().isEmpty());
    // assertSame compares identity, so the broker must hold the very instance that none() returns,
    // not just some equivalent object.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void noAuthorizer_confluentHttpServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    // Port 0 on the loopback address lets the server take any free port, so tests never collide on
    // a fixed port.
    properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.listeners", "");
    properties.put("confluent.metadata.server.advertised.listeners", "");

    cluster.startBrokers(1, properties);
    KafkaServer broker = cluster.brokers().get(0);

    Assert.assertTrue(broker.authorizer().isEmpty());
    // The exact class is compared, so a subclass of MetadataServerImpl would fail this check.
    Assert.assertEquals(MetadataServerImpl.class, broker.metadataServer().getClass());

    MetadataServerImpl metadataServer = (MetadataServerImpl) broker.metadataServer();
    // With no authorizer, the HTTP listener alone exposes only the "/v1/metadata" application and
    // no "/security" one.
    Assert.assertEquals(Collections.singletonList("/v1/metadata"),
        metadataServer.getApplications().stream().map(Application::getPath).collect(Collectors.toList()));
  }

  @Test
  public void noAuthorizer_confluentMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");

    cluster.startBrokers(1, properties);
    KafkaServer broker = cluster.brokers().get(0);

    Assert.assertTrue(broker.authorizer().isEmpty());
    // A metadata listener without an authorizer still gives the no-op server rather than a
    // MetadataServerImpl.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void noAuthorizer_confluentHttpAndMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");

    cluster.startBrokers(1, properties);
    KafkaServer broker = cluster.brokers().get(0);

    Assert.assertTrue(broker.authorizer().isEmpty());
    // Adding the metadata listener next to the HTTP listener also yields the no-op server, unlike
    // the HTTP-only case above, which got a MetadataServerImpl.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void confluentAuthorizer_noHttpOrMetadataServer_noBootstrapServers() throws Exception {
    // overrideMetadataBrokerConfig applies the empty listener values to the metadata cluster's
    // brokers; with both listeners empty there, startup is expected to be rejected.
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    try {
      new RbacClusters(config);
      // Assert.fail throws an AssertionError, which the catch below does not match, so a
      // constructor that returns normally fails the test.
      Assert.fail();
    } catch (ExecutionException e) {
      // The startup failure arrives wrapped in an ExecutionException, so the test checks its cause
      // for the config error rather than the outer type.
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

  @Test
  public void confluentAuthorizer_noHttpOrMetadataServer_bootstrapServers() throws Exception {
    // overrideBrokerConfig targets the brokers of kafkaCluster, so the metadata cluster keeps its
    // own settings and startup succeeds here.
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideBrokerConfig("confluent.http.server.listeners", "")
        .overrideBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    clusters = new RbacClusters(config);
    // The broker is read from kafkaCluster because that is where the overrides were applied.
    KafkaServer broker = clusters.kafkaCluster.brokers().get(0);

    // authorizer().get() would throw on an empty option, so this line also fails if no authorizer
    // was configured.
    Assert.assertEquals(ConfluentServerAuthorizer.class, broker.authorizer().get().getClass());
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void confluentAuthorizer_confluentHttpServer_bootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    clusters = new RbacClusters(config);
    KafkaServer broker = clusters.kafkaCluster.brokers().get(0);

    Assert.assertEquals(ConfluentServerAuthorizer.class, broker.authorizer().get().getClass());
    Assert.assertEquals(MetadataServerImpl.class, broker.metadataServer().getClass());

    MetadataServerImpl metadataServer = (MetadataServerImpl) broker.metadataServer();
    // With the authorizer present, the HTTP listener alone still exposes only "/v1/metadata".
    Assert.assertEquals(Collections.singletonList("/v1/metadata"),
        metadataServer.getApplications().stream().map(Application::getPath).collect(Collectors.toList()));
  }

  @Test
  public void confluentAuthorizer_confluentMetadataServer_bootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideBrokerConfig("confluent.http.server.listeners", "")
        .overrideBrokerConfig("confluent.metadata.server.listeners", "http://127.0.0.1:0")
        .overrideBrokerConfig("confluent.metadata.server.advertised.listeners", "http://127.0.0.1:0");

    clusters = new RbacClusters(config);
    KafkaServer broker = clusters.kafkaCluster.brokers().get(0);

    Assert.assertEquals(ConfluentServerAuthorizer.class, broker.authorizer().get().getClass());
    Assert.assertEquals(MetadataServerImpl.class, broker.metadataServer().getClass());

    MetadataServerImpl metadataServer = (MetadataServerImpl) broker.metadataServer();
    // The list comparison checks order too: "/v1/metadata" must come first and "/security" second.
    Assert.assertEquals(Arrays.asList("/v1/metadata", "/security"),
        metadataServer.getApplications().stream().map(Application::getPath).collect(Collectors.toList()));
  }

  @Test
  public void confluentAuthorizer_confluentHttpAndMetadataServer_bootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideBrokerConfig("confluent.metadata.server.listeners", "http://127.0.0.1:0")
        .overrideBrokerConfig("confluent.metadata.server.advertised.listeners", "http://127.0.0.1:0");

    clusters = new RbacClusters(config);
    KafkaServer broker = clusters.kafkaCluster.brokers().get(0);

    Assert.assertEquals(ConfluentServerAuthorizer.class, broker.authorizer().get().getClass());
    Assert.assertEquals(MetadataServerImpl.class, broker.metadataServer().getClass());

    MetadataServerImpl metadataServer = (MetadataServerImpl) broker.metadataServer();
    Assert.assertEquals(Arrays.asList("/v1/metadata", "/security"),
        metadataServer.getApplications().stream().map(Application::getPath).collect(Collectors.toList()));
  }

  @Test
  public void confluentAuthorizer_confluentHttpServer_noBootstrapServers() throws Exception {
    // Setting only the HTTP listener on the metadata cluster's brokers is rejected at startup,
    // like the case with both listeners empty.
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    try {
      new RbacClusters(config);
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

  @Test
  public void confluentAuthorizer_confluentMetadataServer_noBootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "http://127.0.0.1:0");

    clusters = new RbacClusters(config);
    // Here the overrides went to the metadata cluster, so its first broker is the one that must
    // carry the metadata server.
    KafkaServer broker = clusters.metadataCluster.brokers().get(0);

    Assert.assertEquals(ConfluentServerAuthorizer.class, broker.authorizer().get().getClass());
    Assert.assertEquals(MetadataServerImpl.class, broker.metadataServer().getClass());

    MetadataServerImpl metadataServer = (MetadataServerImpl) broker.metadataServer();
    // A metadata listener on the metadata cluster gives the same two applications in the same
    // order as the kafkaCluster case.
    Assert.assertEquals(Arrays.asList("/v1/metadata", "/security"),
        metadataServer.getApplications().stream().map(Application::getPath).collect(Collectors.toList()));
  }

  @Test
  public void confluentAuthorizer_confluentHttpAndMetadataServer_noBootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "http://127.0.0.1:0");

    clusters = new RbacClusters(config);
    KafkaServer broker = clusters.metadataCluster.brokers().get(0);

    Assert.assertEquals(ConfluentServerAuthorizer.class, broker.authorizer().get().getClass());
    Assert.assertEquals(MetadataServerImpl.class, broker.metadataServer().getClass());

    MetadataServerImpl metadataServer = (MetadataServerImpl) broker.metadataServer();
    // The HTTP listener alongside the metadata listener adds no third application; the list stays
    // at two entries.
    Assert.assertEquals(Arrays.asList("/v1/metadata", "/security"),
        metadataServer.getApplications().stream().map(Application::getPath).collect(Collectors.toList()));
  }
}
