/*
 * Checks that ACLs kept in ZooKeeper are migrated into the metadata service's ACL store and that
 * later changes keep reaching it. setUp seeds the metadata cluster and the Kafka cluster with the
 * same eight bindings, turns migration on for both, and gives a clusterAdmin user admin clients on
 * each, plus an MdsAclClient configured with only the metadata server URL. For each cluster the
 * test compares the admin client's view with what the metadata service reports for that cluster's
 * scope, polling until they agree. It then writes ACLs straight to ZooKeeper with a standalone
 * AclAuthorizer and expects both views to follow. All steps run in one test method and build on
 * each other's state.
 */
package integration.rbacapi.kafka;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.test.TestUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.MdsConfigUtil;

@Category(IntegrationTest.class)
public class AclMigrationClientTest {

  /**
   * Granted the ClusterAdmin role on both clusters in setUp; both admin clients act as this user
   * when creating, deleting and describing ACLs.
   */
  private static final String CLUSTER_ADMIN = "clusterAdmin";
  private static final String BROKER_USER = "kafka";

  /**
   * Plain HTTP on port 8090; the ACL client gets its URL from MdsConfigUtil rather than from these
   * constants.
   */
  private static final String MDS_LISTENERS_DEFAULT = "http://0.0.0.0:8090";
  private static final String MDS_ADVERTISED_LISTENERS_DEFAULT = "http://localhost:8090";

  private static RbacClusters rbacClusters;
  /**
   * Built from the generated cluster ids; each admin client's ACLs are compared with MDS results
   * for the matching scope.
   */
  private static Scope kafkaScope;
  private static Scope mdsServerScope;
  private static Map<String, Object> restUtilsConfig = new HashMap<>();
  private static MdsAclClient mdsAclClient;
  private static AdminClient mdsAdminClient;

  private static AdminClient kafkaAdminClient;

  @BeforeClass
  public static void setUp() throws Throwable {

    RbacClusters.Config rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.singletonList(CLUSTER_ADMIN))
        .withLdapGroups()
        .withMetadataBrokerAcls(prepareAclBindings())
        .withBrokerAcls(prepareAclBindings())
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", MDS_LISTENERS_DEFAULT)
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", MDS_ADVERTISED_LISTENERS_DEFAULT)
        .overrideMetadataBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.acl.migration.batch.size", "3");

    rbacClusters = new RbacClusters(rbacConfig);
    mdsServerScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());
    // Add clusterAdmin
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, CLUSTER_ADMIN, "ClusterAdmin", rbacClusters.metadataClusterId(), Collections.emptySet());
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, CLUSTER_ADMIN, "ClusterAdmin", rbacClusters.kafkaClusterId(), Collections.emptySet());

    // Only the server URL is set, with no SSL or credential settings, matching the plain HTTP
    // listener.
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);

    mdsAclClient = new MdsAclClient();
    mdsAclClient.configure(restUtilsConfig);

    KafkaTestUtils.ClientBuilder mdsClientBuilder = rbacClusters.mdsClientBuilder(CLUSTER_ADMIN);
    mdsAdminClient = mdsClientBuilder.buildAdminClient();

    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    kafkaAdminClient = clientBuilder.buildAdminClient();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    try {
      Utils.closeQuietly(kafkaAdminClient, "kafkaAdminClient");
      Utils.closeQuietly(mdsAdminClient, "mdsAdminClient");
      Utils.closeQuietly(mdsAclClient, "mdsAclClient");
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  /**
   * Order matters: the ZooKeeper check runs last and starts from whatever the Kafka cluster holds
   * after verifyAclMigration, ten bindings at that point.
   */
  @Test
  public void aclMigrationTest() throws Throwable {

    // Verify metadata server cluster
    verifyAclMigration(mdsAdminClient, mdsServerScope);

    // Verify kafka cluster
    verifyAclMigration(kafkaAdminClient, kafkaScope);

    verifyZKUpdatesOnMigrationEnabledBroker();
  }

  /**
   * For one cluster, checks the seeded state, then a create and a delete, each time first against
   * the admin client's immediate view and then by polling until MDS reports the same set for the
   * scope; the count goes 8, 13, 10.
   */
  private void verifyAclMigration(AdminClient adminClient, Scope scope) throws Exception {
    // verify that initial acl data is migrated
    Collection<AclBinding> initialBindings = adminClient.describeAcls(AclBindingFilter.ANY).values().get();
    // The admin client must report exactly the seeded bindings before any change is made.
    Assert.assertEquals(new HashSet<>(prepareAclBindings()), new HashSet<>(initialBindings));

    Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
    // waitForCondition polls until the sets match or it times out and fails with the message;
    // expectedBindings is mutated by later steps, and each later lambda reads its current contents
    // on every poll.
    TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");

    List<AclBinding> toCreate = new LinkedList<>();
    toCreate.add(createAclBinding("test1", "user1"));
    toCreate.add(createAclBinding("test1", "user2"));
    toCreate.add(createAclBinding("test2", "user4"));
    toCreate.add(createAclBinding("test3", "user5"));
    toCreate.add(createAclBinding("test3", "user6"));
    // all().get() blocks until every create finishes, so the describe below sees all five new
    // bindings: 8 seeded plus 5 gives 13.
    adminClient.createAcls(toCreate).all().get();
    expectedBindings.addAll(toCreate);

    Set<AclBinding> actualBindings = new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get());
    Assert.assertEquals(expectedBindings, actualBindings);

    // Verify that MDS acl store reflect the changes after migration.
    TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");

    List<AclBinding> toDelete = new LinkedList<>();
    toDelete.add(createAclBinding("test1", "user1"));
    toDelete.add(createAclBinding("test2", "user4"));
    toDelete.add(createAclBinding("test3", "user6"));
    // Each binding becomes an exact-match filter, so only those three are removed; 13 minus 3
    // leaves 10.
    adminClient.deleteAcls(toDelete.stream().map(AclBinding::toFilter).collect(Collectors.toList())).all().get();
    expectedBindings.removeAll(toDelete);

    actualBindings = new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get());
    Assert.assertEquals(expectedBindings, actualBindings);

    // Verify that MDS acl store reflect the changes after migration.
    TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");
  }

  /**
   * Asks the metadata service for every binding in the scope; the polling lambdas call this on
   * each attempt, so each check gets a fresh read.
   */
  private Collection<AclBinding> bindingsFromMds(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return mdsAclClient.describeAcls(describeAclRequest);
  }

  /**
   * Builds an ALLOW binding for operation ALL on a literal topic from any host; equal inputs give
   * equal bindings, so the same call builds both a binding to create and the one later removed
   * from the expected set.
   */
  private AclBinding createAclBinding(String topicName, String principalName) {
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, principalName);
    return new AclBinding(new ResourcePattern(ResourceType.TOPIC, topicName, PatternType.LITERAL),
        new AccessControlEntry(principal.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
  }

  /**
   * Eight distinct bindings mixing literal, prefixed and wildcard topic and group patterns with
   * READ, WRITE and ALL operations.
   */
  private static List<AclBinding> prepareAclBindings() {
    KafkaPrincipal dev1 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "dev1");
    KafkaPrincipal dev2 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "dev2");
    KafkaPrincipal dev3 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "dev2");

    List<AclBinding> bindings = new LinkedList<>();
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "app1", PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "app2", PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL),
        new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL),
        new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    return bindings;
  }

  /**
   * Writes ACLs through a standalone AclAuthorizer that talks to ZooKeeper rather than through the
   * broker's admin API, then checks that MDS and the Kafka broker both reflect the changes.
   */
  private void verifyZKUpdatesOnMigrationEnabledBroker() throws Throwable {
    AclAuthorizer aclAuthorizer = null;
    try {
      Collection<AclBinding> initialBindings = kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get();
      Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
      // Confirms MDS already matches the broker before ZooKeeper is touched, so later mismatches
      // can come only from the direct writes.
      TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      aclAuthorizer = new AclAuthorizer();
      Map<String, Object> authorizerConfigs = new HashMap<>();
      // Only the ZooKeeper address is configured, so this authorizer shares nothing with the
      // brokers except the ZooKeeper ACL data.
      authorizerConfigs.put(KafkaConfig.ZkConnectProp(), rbacClusters.kafkaCluster.zkConnect());

      aclAuthorizer.configure(authorizerConfigs);
      List<AclBinding> toCreate = new LinkedList<>();
      toCreate.add(createAclBinding("test5", "user1"));
      toCreate.add(createAclBinding("test5", "user2"));
      toCreate.add(createAclBinding("test6", "user4"));
      toCreate.add(createAclBinding("test7", "user5"));
      toCreate.add(createAclBinding("test7", "user6"));
      // The request context is null and the returned results are not awaited; the polling below is
      // what waits for the writes to appear in MDS. 10 plus 5 gives 15.
      aclAuthorizer.createAcls(null, toCreate);
      expectedBindings.addAll(toCreate);
      TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      // Checked only after MDS has caught up, by which time the broker is also expected to show
      // the ZooKeeper writes.
      Set<AclBinding> actualBindings = new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);

      List<AclBinding> toDelete = new LinkedList<>();
      toDelete.add(createAclBinding("test5", "user1"));
      toDelete.add(createAclBinding("test6", "user4"));
      toDelete.add(createAclBinding("test7", "user6"));
      // Three exact filters remove three bindings, leaving 12.
      aclAuthorizer.deleteAcls(null, toDelete.stream().map(AclBinding::toFilter).collect(Collectors.toList()));
      expectedBindings.removeAll(toDelete);

      TestUtils.waitForCondition(() -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");
      actualBindings = new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);
    } finally {
      // Closes the authorizer even when an assertion or wait fails; it is still null if the first
      // wait throws before it is created.
      Utils.closeQuietly(aclAuthorizer, "aclAuthorizer");
    }
  }
}
