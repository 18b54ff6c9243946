/*
 * Integration test checking that role bindings on a Kafka "Cluster" resource are honored by the
 * authorize endpoint and by the right to remove another principal's bindings. setUp starts an LDAP
 * server with no users, creates the admin user and brings up RBAC clusters using LDAP; tearDown
 * stops them. The single test grants ResourceOwner on a cluster and topic-A to a fresh user, then
 * checks four authorize results. That user then removes DeveloperWrite bindings from a second
 * user, which succeeds only for resources it owns. The LDAP handles, clusters and admin client are
 * static and shared by the whole class.
 */
package integration.rbacapi.api;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import retrofit2.Response;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.ScopeBuilder;

import static org.junit.Assert.assertEquals;
import static utils.TestStabilityUtil.getUniqueInteger;

@Category(IntegrationTest.class)
public class ClusterResourceTypeTest {

  private static final String BROKER_USER = "kafka";
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static final String USER_ADMIN = "user-admin";
  private static RbacRestApi userAdminClient;

  @BeforeClass
  public static void setUp() throws Exception {
    // The server starts with no users, so every principal that logs in during the test must be
    // created first.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUser(USER_ADMIN);
    rbacClusters =
        new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));

    // The client authenticates with the user name as password; it holds no role until the test
    // assigns UserAdmin on a scope.
    userAdminClient = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, USER_ADMIN, USER_ADMIN);
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    // The finally block clears security configs and runs the thread check even when cluster
    // shutdown throws.
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }


  @Test
  public void kafkaClusterResourceTest() throws Throwable {

    // A unique cluster id per run keeps these bindings from clashing with other bindings on the
    // shared clusters.
    Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger())
        .build();
    // UserAdmin on this scope is what lets userAdminClient add role resources for other principals
    // below.
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", testScope, Collections.emptySet());

    KafkaPrincipal testResourceOwnerPrincipal = userPrincipal("testUser-" + getUniqueInteger());
    ldapCrud.createUser(testResourceOwnerPrincipal.getName());

    List<ResourcePattern> patternsToGrant = Arrays.asList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL));

    // 204 (no content) is the success code for adding role resources.
    assertEquals(204, userAdminClient.addRoleResourcesForPrincipal(testResourceOwnerPrincipal.toString(),
        "ResourceOwner", new ResourcesRequest(testScope, patternsToGrant)).execute().code());

    RbacRestApi resourceOwnerClient = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testResourceOwnerPrincipal.getName(), testResourceOwnerPrincipal.getName());

    // Results are checked by position. DescribeConfigs on the cluster and Read on topic-A are
    // covered by the ResourceOwner patterns, and topic-B was never granted. The Topic named
    // "kafka-cluster" is denied, so a matching name under a different resource type does not grant
    // access.
    List<Action> actionsToAuthorize = Arrays.asList(
        new Action(testScope,  new ResourceType("Cluster"), "kafka-cluster", new Operation("DescribeConfigs")),
        new Action(testScope,  new ResourceType("Topic"), "topic-A", new Operation("Read")),
        new Action(testScope,  new ResourceType("Topic"), "topic-B", new Operation("Read")),
        new Action(testScope,  new ResourceType("Topic"), "kafka-cluster", new Operation("Read")));

    Response<List<AuthorizeResult>> response = resourceOwnerClient.authorize(new AuthorizeRequest(testResourceOwnerPrincipal.toString(),
        actionsToAuthorize)).execute();

    assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    assertEquals(4, results.size());
    assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    assertEquals(AuthorizeResult.DENIED, results.get(2));
    assertEquals(AuthorizeResult.DENIED, results.get(3));

    KafkaPrincipal dummyPrincipal = userPrincipal("testUser-" + getUniqueInteger());
    ldapCrud.createUser(dummyPrincipal.getName());

    List<ResourcePattern> developerWritePatterns = Arrays.asList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-B", PatternType.LITERAL));

    assertEquals(204, userAdminClient.addRoleResourcesForPrincipal(dummyPrincipal.toString(),
        "DeveloperWrite", new ResourcesRequest(testScope, developerWritePatterns)).execute().code());

    // The resource owner may remove this binding because it owns topic-A.
    assertEquals(204, resourceOwnerClient.removeRoleResourcesForPrinpipal(dummyPrincipal.toString(),
        "DeveloperWrite", new ResourcesRequest(testScope,
            Collections.singletonList(new ResourcePattern("Topic", "topic-A", PatternType.LITERAL)))).execute().code());

    // 403 because the resource owner has no binding on topic-B, even though the target principal
    // does.
    assertEquals(403, resourceOwnerClient.removeRoleResourcesForPrinpipal(dummyPrincipal.toString(),
        "DeveloperWrite", new ResourcesRequest(testScope,
            Collections.singletonList(new ResourcePattern("Topic", "topic-B", PatternType.LITERAL)))).execute().code());


    // This succeeds because ResourceOwner covers the literal Cluster "kafka-cluster" pattern.
    assertEquals(204, resourceOwnerClient.removeRoleResourcesForPrinpipal(dummyPrincipal.toString(),
        "DeveloperWrite", new ResourcesRequest(testScope,
            Collections.singletonList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)))).execute().code());

  }

  /**
   * The principal type "User" matches the type passed to assignRole and the principal strings sent
   * to the REST API.
   */
  private static KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

}
