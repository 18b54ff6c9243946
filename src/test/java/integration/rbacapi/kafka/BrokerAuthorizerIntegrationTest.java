/*
 * Starts a metadata cluster and a Kafka cluster, each seeded with ZooKeeper ACLs that the
 * Confluent authorizer migrates in batches of three, and checks the results by reading ACLs back
 * through the MDS REST client. One test edits ZooKeeper ACLs directly and waits for the MDS view
 * to follow. Another grants a role through the MDS and asks a Kafka broker's authorizer. A third
 * starts a lone broker pointed at localhost:1 for metadata and expects a config error. setUp
 * builds the clusters and client once for all tests.
 */
package integration.rbacapi.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.test.TestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.MdsConfigUtil;

/**
 * The broker's own jobs, through the brokers' authorizers in place of Kafka's AdminClient: ACL
 * migration from ZooKeeper on both clusters, and authorizing on a broker of the Kafka cluster
 * from the metadata cluster's store.
 */
@Category(IntegrationTest.class)
public class BrokerAuthorizerIntegrationTest {

  private static final List<AclBinding> METADATA_ACLS = Collections.singletonList(acl("audit", "dev1"));
  /**
   * Four ACLs do not fit one migration batch of 3.
   */
  private static final List<AclBinding> KAFKA_ACLS =
      Arrays.asList(acl("topic1", "dev1"), acl("topic2", "dev2"), acl("topic3", "dev3"), acl("topic4", "dev4"));

  private static RbacClusters rbacClusters;
  private static MdsAclClient mdsAclClient;

  @BeforeClass
  public static void setUp() throws Exception {
    // Makes User:ANONYMOUS a super user of the metadata brokers; both clusters migrate ACLs from
    // ZooKeeper with a batch size of 3.
    rbacClusters = new RbacClusters(new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .withMetadataBrokerAcls(METADATA_ACLS)
        .withBrokerAcls(KAFKA_ACLS)
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideMetadataBrokerConfig("confluent.authorizer.acl.migration.batch.size", "3")
        .overrideBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.acl.migration.batch.size", "3"));
    mdsAclClient = new MdsAclClient();
    // The client reads ACLs over HTTP from the metadata server's default advertised listener.
    mdsAclClient.configure(Collections.singletonMap("confluent.metadata.bootstrap.server.urls",
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER));
  }

  @AfterClass
  public static void tearDown() {
    // The null check covers a setUp that failed before the clusters existed; verifyThreadCleanup
    // then checks for threads left behind.
    Utils.closeQuietly(mdsAclClient, "mdsAclClient");
    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }
    KafkaTestUtils.verifyThreadCleanup();
  }

  @Test
  public void testZooKeeperAclsMigrateAndStayInStep() throws Exception {
    Scope kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());
    // Each cluster scope must hold exactly its own cluster's ACLs: one for the metadata cluster,
    // four for the Kafka cluster.
    assertEquals(new HashSet<>(METADATA_ACLS), bindingsFromMds(Scope.kafkaClusterScope(rbacClusters.metadataClusterId())));
    Set<AclBinding> expected = new HashSet<>(KAFKA_ACLS);
    assertEquals(expected, bindingsFromMds(kafkaScope));

    AclAuthorizer zkAclAuthorizer = new AclAuthorizer();
    try {
      // A plain AclAuthorizer writes to the Kafka cluster's ZooKeeper directly, so the MDS sees
      // these changes only through the ongoing sync.
      zkAclAuthorizer.configure(Collections.singletonMap(KafkaConfig.ZkConnectProp(), rbacClusters.kafkaCluster.zkConnect()));
      AclBinding added = acl("topic5", "dev5");
      zkAclAuthorizer.createAcls(null, Collections.singletonList(added));
      expected.add(added);
      // Polls until the MDS view equals expected, which now holds topic1 to topic5.
      TestUtils.waitForCondition(() -> expected.equals(bindingsFromMds(kafkaScope)), "The added ACL is not in the MDS");

      // Removes topic1's ACL by an exact filter built from its binding; the MDS must then show
      // topic2 to topic5.
      zkAclAuthorizer.deleteAcls(null, Collections.singletonList(KAFKA_ACLS.get(0).toFilter()));
      expected.remove(KAFKA_ACLS.get(0));
      TestUtils.waitForCondition(() -> expected.equals(bindingsFromMds(kafkaScope)), "The deleted ACL is still in the MDS");
    } finally {
      // Closing in finally keeps a failed wait from leaving the ZooKeeper client open.
      Utils.closeQuietly(zkAclAuthorizer, "zkAclAuthorizer");
    }
  }

  @Test
  public void testKafkaBrokerAuthorizesFromMdsRoleBindings() throws Exception {
    // alice gets DeveloperRead on the literal topic orders only, in the Kafka cluster's scope.
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, "alice", "DeveloperRead", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "orders", PatternType.LITERAL)));
    // Only principal and client address are stubbed; other getters of the mock return Mockito
    // defaults.
    AuthorizableRequestContext requestContext = mock(AuthorizableRequestContext.class);
    when(requestContext.principal()).thenReturn(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice"));
    when(requestContext.clientAddress()).thenReturn(InetAddress.getLoopbackAddress());
    // get() throws NoSuchElementException if the first broker has no authorizer.
    Authorizer authorizer = rbacClusters.kafkaCluster.brokers().get(0).authorizer().get();

    // Results follow the order of the actions. orders is allowed by the role binding; payments has
    // no binding or ACL for alice, so it is denied.
    assertEquals(Arrays.asList(AuthorizationResult.ALLOWED, AuthorizationResult.DENIED),
        authorizer.authorize(requestContext, Arrays.asList(readTopic("orders"), readTopic("payments"))));
  }

  @Test
  public void testBrokerWithoutMetadataClusterFailsToStart() {
    // A separate cluster with its own ZooKeeper, apart from rbacClusters.
    EmbeddedKafkaCluster cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();
    Properties props = new Properties();
    props.put("authorizer.class.name", ConfluentServerAuthorizer.class.getName());
    props.put(ConfluentServerAuthorizer.METADATA_BOOTSTRAP_SERVERS_CONFIG, "localhost:1");
    // The broker start fails inside an ExecutionException whose cause must be a ConfigException
    // naming the bootstrap setting.
    ExecutionException e = assertThrows(ExecutionException.class, () -> cluster.startBrokers(1, props));
    assertTrue(e.getCause() instanceof ConfigException);
    assertTrue(e.getCause().getMessage().contains(ConfluentServerAuthorizer.METADATA_BOOTSTRAP_SERVERS_CONFIG));
  }

  private static Set<AclBinding> bindingsFromMds(Scope scope) {
    // ANY matches every binding in the scope; a set makes the comparison independent of order.
    return new HashSet<>(mdsAclClient.describeAcls(new AclFilter(scope, AclBindingFilter.ANY)));
  }

  private static Action readTopic(String topic) {
    // Read on a literal topic; 1 is the resource reference count, and the two trues ask to log
    // allowed and denied results.
    return new Action(AclOperation.READ,
        new org.apache.kafka.common.resource.ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
        1, true, true);
  }

  private static AclBinding acl(String topic, String user) {
    // An ALLOW READ entry from any host; for example, acl("topic1", "dev1") lets User:dev1 read
    // topic1.
    return new AclBinding(
        new org.apache.kafka.common.resource.ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
        new AccessControlEntry("User:" + user, "*", AclOperation.READ, AclPermissionType.ALLOW));
  }
}
