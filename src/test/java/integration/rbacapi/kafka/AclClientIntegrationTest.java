/*
 * Exercises ACL management through the metadata service REST API against a live RBAC test cluster
 * whose metadata server listens on HTTPS. setUp starts the clusters and builds two SSL-configured
 * clients that share the server's advertised URL: a RestAuthorizer for authorization decisions and
 * an MdsAclClient for creating, describing and deleting ACLs. The main test alternates ACL writes
 * through the ACL client with authorize calls through the authorizer, so each decision reflects
 * the bindings written just before it. A second test checks that configuring a client with
 * untrusted SSL settings fails.
 */
package integration.rbacapi.kafka;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Utils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.bridge.SLF4JBridgeHandler;

import utils.SslConfigs;
import utils.TestStabilityUtil;

@Category(IntegrationTest.class)
public class AclClientIntegrationTest {

  static {
    // Resetting java.util.logging and installing the SLF4J bridge routes JUL output through SLF4J;
    // it runs once when the class loads, before any cluster starts.
    java.util.logging.LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * The metadata server binds on all interfaces while clients use the advertised localhost URL;
   * both use port 8090, so that port must be free when the test runs.
   */
  private static final String MDS_HTTPS_LISTENERS_DEFAULT = "https://0.0.0.0:8090";
  private static final String MDS_HTTPS_ADVERTISED_LISTENERS_DEFAULT = "https://localhost:8090";

  private static final String CLUSTER = "testCluster";
  private static final String BROKER_USER = "kafka";

  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";

  /**
   * Built once in setUp and shared by both tests; tearDown closes them, so tests must not close
   * them.
   */
  private static RbacClusters rbacClusters;
  private static SslConfigs sslConfigs;
  private static RestAuthorizer restAuthorizer;
  private static MdsAclClient aclClient;

  @BeforeClass
  public static void setUp() throws Throwable {

    RbacClusters.Config rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.emptyList())
        .withLdapGroups()
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", MDS_HTTPS_LISTENERS_DEFAULT)
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", MDS_HTTPS_ADVERTISED_LISTENERS_DEFAULT);

    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Each server-side SSL setting is prefixed so that it applies to the metadata server's HTTPS
    // listener configured above.
    sslServerConfigs.forEach((key, value) -> rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server." + key, value));

    rbacClusters = new RbacClusters(rbacConfig);
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);

    // create rbac rest authorizer
    Map<String, Object> restAuthorizerConfig = new HashMap<>();
    restAuthorizerConfig.put("confluent.metadata.bootstrap.server.urls", MDS_HTTPS_ADVERTISED_LISTENERS_DEFAULT);
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // The authorizer takes the client SSL settings with their keys unchanged, unlike the ACL
    // client below, which receives them under the metadata prefix.
    restAuthorizerConfig.putAll(sslClientConfigs);
    restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(restAuthorizerConfig);

    // create acl client for rest
    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", MDS_HTTPS_ADVERTISED_LISTENERS_DEFAULT);
    sslClientConfigs = sslConfigs.clientConfigs();
    // Each client SSL key is prefixed with the metadata namespace before it goes into the ACL
    // client's config.
    sslClientConfigs.forEach((key, value) -> aclClientConfig.put("confluent.metadata." + key, value));

    aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Clients are closed quietly before the clusters shut down, so a close failure cannot skip
    // shutdown; the finally block clears global security settings and checks for leaked threads
    // even if shutdown throws.
    try {
      Utils.closeQuietly(restAuthorizer, "restAuthorizer");
      Utils.closeQuietly(aclClient, "aclClient");
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }


  @Test
  public void aclRestClientTest() {

    // Unique names keep these principals from matching ACLs left by other tests or runs in the
    // same cluster.
    KafkaPrincipal testPrincipal1 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "TestUser-" + TestStabilityUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "TestUser-" + TestStabilityUtil.getUniqueInteger());
    Scope scope = Scope.kafkaClusterScope(CLUSTER);

    //there should be no acls currently
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(testPrincipal1.toString(), "192.168.9.1", Collections.singletonList(
        new Action(
            Scope.kafkaClusterScope(CLUSTER),
            new ResourceType("Topic"),
            "TopicA",
            new Operation("Read"))
    ));

    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // create acl for test user 1 on topic  TopicA
    // resourcePattern ResourceType=`Topic`, name=`TopicA`, patternType=`LITERAL`
    ResourcePattern topicAResource = new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule = new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));
    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest1 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding1));
    aclClient.createAcls(createAclRequest1);

    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    //create prefixed acl for user 2
    // resourcePattern ResourceType=`Topic`, name=`Topic`, patternType=`PREFIXED`
    ResourcePattern prefixResource = new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    // Host "*" matches any host; with a PREFIXED pattern named Topic the rule covers TopicA, since
    // TopicA starts with Topic.
    AclRule prefixReadRule = new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest2 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding2));
    aclClient.createAcls(createAclRequest2);

    //verify authorize for user 2 on TopicA
    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(testPrincipal2.toString(), "192.168.9.1", Collections.singletonList(
        new Action(
            Scope.kafkaClusterScope(CLUSTER),
            new ResourceType("Topic"),
            "TopicA",
            new Operation("Read"))
    ));

    // User 2 has no literal ACL on TopicA, so ALLOWED here can come only from the prefixed
    // binding.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // creating cluster acl for the user 2
    ResourcePattern clusterResource = new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    // Operation All on the kafka-cluster resource; this binding is never authorized against, only
    // described and deleted below.
    AclRule clusterRule = new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest3 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding3));
    aclClient.createAcls(createAclRequest3);

    // verify all 3 acls are there.
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Describe uses the ANY filter within this scope, so the result must equal exactly the three
    // bindings created.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

    // Delete only specificAcl
    DeleteAclsRequest deleteAclRequest1 = new DeleteAclsRequest(scope, Collections.singletonList(aclBinding1.toFilter()));

    DeleteAclsResult deleteAclsResult = aclClient.deleteAcls(deleteAclRequest1);
    // The delete result is keyed by the filter that was sent; an exact filter built from binding 1
    // matches only that binding, so the deleted set is a singleton.
    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deleteAclsResult.resultMap.get(aclBinding1.toFilter()).aclBindings));

    // check if only 2 acl remains
    Set<AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(scope)));

    // delete all acl
    DeleteAclsRequest deleteAclRequest2 = new DeleteAclsRequest(scope, Collections.singletonList(AclBindingFilter.ANY));
    DeleteAclsResult deleteAclsResult2 = aclClient.deleteAcls(deleteAclRequest2);
    // The ANY filter deletes everything left in the scope, so its result holds the two remaining
    // bindings, and a describe afterwards returns nothing.
    Assert.assertEquals(expectedBindings2, new HashSet<>(deleteAclsResult2.resultMap.get(AclBindingFilter.ANY).aclBindings));

    Assert.assertTrue(allBindings(scope).isEmpty());

  }

  /**
   * Passes only if building or configuring the client throws a RuntimeException; no request is
   * sent afterwards, so the failure must arise during configure.
   */
  @Test(expected = RuntimeException.class)
  public void testWithBadClientCertificate() throws Exception {

    // create acl client for rest
    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", MDS_HTTPS_ADVERTISED_LISTENERS_DEFAULT);
    aclClientConfig.put("confluent.metadata.request.timeout.ms", 10000);
    Map<String, String> sslClientConfigs = sslConfigs.untrustedClientConfigs();
    aclClientConfig.putAll(sslClientConfigs);

    // This local client hides the shared static field, so the client used by the other test is
    // untouched.
    MdsAclClient aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);

  }


  /**
   * Returns every binding in the scope by describing with the ANY filter; the main test compares
   * it with the expected set after each change.
   */
  private Collection<AclBinding> allBindings(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return aclClient.describeAcls(describeAclRequest);
  }


  /**
   * Parses the request's principal string back into a KafkaPrincipal and asks the authorizer; each
   * request here carries one action, so exactly one result is expected and it must equal the given
   * outcome.
   */
  private void verifySingletonAuthorizeCall(AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) {
    List<AuthorizeResult> results =  restAuthorizer.authorize(SecurityUtils.parseKafkaPrincipal(authorizeRequest.userPrincipal), authorizeRequest.host,  authorizeRequest.actions);
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }
}
