/*
 * Integration tests for the managed-clusters lookup and cluster access info endpoints of the RBAC
 * REST API, run against live RBAC-enabled clusters and an LDAP server started once per class.
 * setUp runs first: it creates the broker and admin users in LDAP, makes the broker user UserAdmin
 * on the Kafka cluster id, waits until the REST API answers, and then uses the broker client to
 * grant UserAdmin on each of the four test scopes to the cross-cluster admin user. Each test
 * creates a fresh, uniquely named LDAP user, grants it roles through the shared userAdminClient,
 * and then queries the endpoints as that user. The static rbacClusters, ldapCrud and
 * userAdminClient are shared by every test, so they must be set by setUp before any test runs.
 * tearDown stops LDAP and shuts down the clusters, and its finally block clears security configs
 * and checks thread cleanup even if shutdown throws.
 */
package integration.rbacapi.api;

import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import functional.RbacStubsErrorsTest;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Response;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.ScopeBuilder;
import utils.TestStabilityUtil;

@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class ManagedClustersLookupTest {

  /**
   * Broker principal name, also passed as its password when its REST client is built; it must
   * exist in LDAP before the clusters are configured with it.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Holds UserAdmin on all four test scopes after setUp, and every per-test role assignment goes
   * through its client.
   */
  private static final String USER_ADMIN = "cross_cluster_user_admin";
  /**
   * Shared across all tests; set in setUp and shut down in tearDown, where the null check covers a
   * setUp that failed before this was assigned.
   */
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  /**
   * Used by setUp and by every test to create LDAP users before they authenticate against the REST
   * API.
   */
  private static LdapCrud ldapCrud;
  /**
   * Client authenticated as USER_ADMIN; assignUserClusterRole and assignUserResourceRole both call
   * through it.
   */
  private static RbacRestApi userAdminClient;

  /**
   * All four scopes share the Kafka cluster "kafka1"; the other three nest a KSQL, Connect or
   * Schema Registry cluster id under it.
   */
  private static Scope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
  private static Scope KSQL_CLUSTER = ScopeBuilder.withKafka("kafka1").withKSQL("ksql1").build();
  private static Scope CONNECT_CLUSTER =
      ScopeBuilder.withKafka("kafka1").withConnect("connect1").build();
  private static Scope SCHEMA_REGISTRY_CLUSTER =
      ScopeBuilder.withKafka("kafka1").withSR("sr1").build();

  /**
   * Iterated by the access-info tests. Its order (Kafka, KSQL, Connect, SR) differs from the order
   * in the expected-cluster lists, which only matters where whole lists are compared.
   */
  private static List<Scope> ALL_TEST_SCOPES =
      Arrays.asList(
          KAFKA_CLUSTER, KSQL_CLUSTER, CONNECT_CLUSTER, SCHEMA_REGISTRY_CLUSTER);

  @BeforeClass
  public static void setUp() throws Exception {
    // The server starts with no users, so every principal used below must be created through
    // ldapCrud before it can authenticate.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    ldapCrud = new ExampleComLdapCrud();

    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);

    // The clusters are configured by the LDAP-only helper with the broker user as the broker
    // principal, which is why that user is created in LDAP first.
    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));

    // make the broker user UserAdmin so it can grant permissions to other users for cross-cluster
    // tests.
    rbacClusters.assignRole(
        "User", BROKER_USER, "UserAdmin", rbacClusters.kafkaClusterId(), Collections.emptySet());
    // The broker user's own password is its name, matching how the LDAP users are created here.
    RbacRestApi brokerUserClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, BROKER_USER, BROKER_USER);

    // wait for UserAdmin
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

    // Add roles
    brokerUserClient
        .addClusterRoleForPrincipal(
            "User:" + USER_ADMIN, "UserAdmin", ManagedClustersLookupTest.KAFKA_CLUSTER)
        .execute();

    brokerUserClient
        .addClusterRoleForPrincipal(
            "User:" + USER_ADMIN, "UserAdmin", ManagedClustersLookupTest.CONNECT_CLUSTER)
        .execute();

    brokerUserClient
        .addClusterRoleForPrincipal(
            "User:" + USER_ADMIN, "UserAdmin", ManagedClustersLookupTest.KSQL_CLUSTER)
        .execute();

    brokerUserClient
        .addClusterRoleForPrincipal(
            "User:" + USER_ADMIN, "UserAdmin", ManagedClustersLookupTest.SCHEMA_REGISTRY_CLUSTER)
        .execute();

    // Built last, after its UserAdmin bindings have been requested.
    userAdminClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, USER_ADMIN, USER_ADMIN);
  }

  @AfterClass
  public static void tearDown() {
    // The cluster shutdown sits in a try so the finally block still clears security configs and
    // verifies thread cleanup when shutdown throws.
    ldapServer.stop();
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  /**
   * Cluster-level roles. ClusterAdmin and Operator are expected to see no managed clusters and no
   * access; the other three see all four clusters. The second column is used only by the listing
   * test and the third only by the access test.
   */
  @DataProvider
  public static Object[][] clusterOnlyScopedRoleVisbilityAndAccess() {
    // Format of each value in Object[][]:
    //   role, expected clusters, expected access for all the clusters roles can view/access

    return new Object[][] {
        { "ClusterAdmin", Collections.emptyList(), Collections.emptyList() },
        { "Operator", Collections.emptyList(), Collections.emptyList() },
        {
            "SecurityAdmin",
            Arrays.asList(
                KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Collections.singletonList("DescribeAccess")
        },
        {
            "SystemAdmin",
            Arrays.asList(
                KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Arrays.asList("AlterAccess", "DescribeAccess")
        },
        {
            "UserAdmin",
            Arrays.asList(
                KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Arrays.asList("AlterAccess", "DescribeAccess")
        }
    };
  }

  /**
   * Grants the row's role on all four scopes, then calls the lookup with a null cluster type,
   * meaning no filter, and compares the whole returned list.
   */
  @Test
  @UseDataProvider(value = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_listManagedClustersOnRoleClusterScope(
      String roleName,
      List<Scope> expectedScopes,
      List<String> notUsedThisTest) throws IOException {
    // A unique name per run keeps bindings made for earlier rows or other tests out of this user's
    // results.
    String testUser = "testUser-" + TestStabilityUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // The given role on all different kinds of clusters
    assignUserClusterRole(KAFKA_CLUSTER, testUser, roleName);
    assignUserClusterRole(CONNECT_CLUSTER, testUser, roleName);
    assignUserClusterRole(KSQL_CLUSTER, testUser, roleName);
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

    RbacRestApi testUserClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, testUser, testUser);

    // userPrincipalName produces "User:testUser-N", which parseKafkaPrincipal turns back into a
    // principal of type User and name testUser-N.
    final Response<List<Scope>> response =
        testUserClient
            .getManagedClustersForPrincipal(
                SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), null)
            .execute();
    Assert.assertEquals(200, response.code());

    final List<Scope> result = response.body();
    // List equality is order-sensitive: for SystemAdmin the body must be exactly kafka1, then
    // connect1, ksql1 and sr1 under kafka1, and for ClusterAdmin it must be an empty list, not
    // null.
    Assert.assertEquals(expectedScopes, result);
  }

  /**
   * Goes through raw HTTP instead of the Retrofit client so the assertions see the JSON text
   * itself, not a deserialized Scope list.
   */
  @Test
  public void test_ReturnedScopesDoNoReturnPath() throws IOException {
    String testUser = "testUser-" + TestStabilityUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // UserAdmin role on all different kinds of clusters
    assignUserClusterRole(KAFKA_CLUSTER, testUser, "UserAdmin");
    assignUserClusterRole(CONNECT_CLUSTER, testUser, "UserAdmin");
    assignUserClusterRole(KSQL_CLUSTER, testUser, "UserAdmin");
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, "UserAdmin");
    // Hits the same lookup path the Retrofit client uses, with the principal written as
    // User:<name> and no cluster type filter.
    String rawUrl =
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
            + "/security/1.0/lookup/managed/clusters/principal/User:" + testUser;
    // Putting a BasicScheme for this host in the auth cache makes HttpClient send the Basic
    // credentials on the first request instead of waiting for a 401 challenge.
    HttpHost targetHost = HttpHost.create(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
    CredentialsProvider credsProvider = new BasicCredentialsProvider();
    credsProvider.setCredentials(
        AuthScope.ANY,
        new UsernamePasswordCredentials(testUser, testUser));

    // Create AuthCache instance
    AuthCache authCache = new BasicAuthCache();
    // Generate BASIC scheme object and add it to the local auth cache
    BasicScheme basicAuth = new BasicScheme();
    authCache.put(targetHost, basicAuth);
    HttpClientContext context = HttpClientContext.create();
    context.setCredentialsProvider(credsProvider);
    context.setAuthCache(authCache);
    // The client has no default credentials; authentication comes only from the context passed to
    // execute.
    CloseableHttpClient client =
        HttpClientBuilder.create()
            .build();

    CloseableHttpResponse httpResponse =
        client.execute(new HttpGet(rawUrl), context);
    HttpEntity httpEntity = httpResponse.getEntity();
    // The body is read to a string before the response is closed, since closing releases the
    // entity's stream.
    String responseStr = RbacStubsErrorsTest.getStringFromHttpResponse(httpEntity);
    httpResponse.close();
    client.close();
    // The body must mention the "clusters" key and the kafka1 cluster, and the substring "path"
    // must not appear anywhere in it.
    Assert.assertTrue(responseStr.contains("clusters"));
    Assert.assertTrue(responseStr.contains("kafka1"));
    Assert.assertFalse(responseStr.contains("path"));
  }

  /**
   * For each test scope, checks that cluster-level access equals the row's expected list and that
   * every resource type in the returned map has that same list. For SecurityAdmin that is
   * ["DescribeAccess"] everywhere; for ClusterAdmin both are empty.
   */
  @Test
  @UseDataProvider(value = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_clusterRoleAccess(
      String roleName,
      List<Scope> notUsedThisTest,
      List<String> expectedAccess
  ) throws IOException {
    String testUser = "testUser-" + TestStabilityUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Add roles
    assignUserClusterRole(KAFKA_CLUSTER, testUser, roleName);
    assignUserClusterRole(CONNECT_CLUSTER, testUser, roleName);
    assignUserClusterRole(KSQL_CLUSTER, testUser, roleName);
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

    RbacRestApi testUserClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, testUser, testUser);

    // Each scope is queried on its own, so a scope that returns different access fails with that
    // scope's response.
    for (Scope testScope : ALL_TEST_SCOPES) {
      final Response<ClusterAccessInfo> response =
          testUserClient
              .getClustersAccessInfoForPrincipal(
                  SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), testScope)
              .execute();
      Assert.assertEquals(200, response.code());

      final ClusterAccessInfo clusterAccessInfo = response.body();
      Assert.assertEquals(expectedAccess, clusterAccessInfo.getClusterAccess());

      // Every resource type must have the same access as the cluster
      for (List<String> resourceAccess: clusterAccessInfo.getResourcesAccess().values()) {
        Assert.assertEquals(expectedAccess, resourceAccess);
      }
    }
  }

  /**
   * Resource-scoped roles: the three Developer roles are expected to make no cluster visible,
   * while ResourceOwner on the resources makes all four visible with Alter and Describe access.
   */
  @DataProvider
  public static Object[][] listManagedClustersOnRoleResourceScope() {
    // Format of each value in Object[][]:
    //    role, expected clusters, expected access for all the resources which roles have some access
    return new Object[][] {
        { "DeveloperRead", Collections.emptyList(), Collections.emptyList() },
        { "DeveloperWrite", Collections.emptyList(), Collections.emptyList() },
        { "DeveloperManage", Collections.emptyList(), Collections.emptyList() },
        {
            "ResourceOwner",
            Arrays.asList(
                KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Arrays.asList("AlterAccess", "DescribeAccess")
        },
    };
  }

  /**
   * Binds the row's role on one literal resource of each kind per cluster, then checks both the
   * unfiltered cluster list and, per scope, that access shows up only at resource level.
   */
  @Test
  @UseDataProvider(value = "listManagedClustersOnRoleResourceScope")
  public void test_listManagedClustersOnRoleResourceScope(
      String roleName,
      List<Scope> expectedScopes,
      List<String> expectedResourceAccess) throws IOException {
    String testUser = "testUser-" + TestStabilityUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Add roles on all the different types of resources on kafka clusters
    assignUserResourceRole(
        KAFKA_CLUSTER, testUser, roleName,
        Collections.singletonList(newResource("Topic","t1", PatternType.LITERAL)));
    // Each resource is bound in its own request, so any single failing grant fails the test
    // through the 204 check in the helper.
    assignUserResourceRole(
        KAFKA_CLUSTER, testUser, roleName,
        Collections.singletonList(newResource("Group","g1", PatternType.LITERAL)));
    assignUserResourceRole(
        KAFKA_CLUSTER, testUser, roleName,
        Collections.singletonList(
            newResource("TransactionalId", "TransactionId1", PatternType.LITERAL)));
    assignUserResourceRole(
        KAFKA_CLUSTER, testUser, roleName,
        Collections.singletonList(newResource("Cluster", "kafka-cluster", PatternType.LITERAL)));

    // Add roles on all the different types of resources on other non kafka clusters
    assignUserResourceRole(
        CONNECT_CLUSTER, testUser, roleName,
        Collections.singletonList(newResource("Connector", "c1", PatternType.LITERAL)));

    assignUserResourceRole(
        SCHEMA_REGISTRY_CLUSTER, testUser, roleName,
        Collections.singletonList(newResource("Subject", "s1", PatternType.LITERAL)));

    // The KsqlCluster resource role is not assigned for DeveloperRead
    if (!"DeveloperRead".equals(roleName)) {
      assignUserResourceRole(
          KSQL_CLUSTER, testUser, roleName,
          Collections.singletonList(newResource("KsqlCluster", "ksql-cluster", PatternType.LITERAL)));
    }

    RbacRestApi testUserClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, testUser, testUser);

    // The null cluster type requests every managed cluster, in the order compared against
    // expectedScopes below.
    final Response<List<Scope>> response =
        testUserClient
            .getManagedClustersForPrincipal(
                SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), null)
            .execute();
    Assert.assertEquals(200, response.code());

    final List<Scope> result = response.body();
    Assert.assertEquals(expectedScopes, result);

    for (Scope testScope : ALL_TEST_SCOPES) {
      final Response<ClusterAccessInfo> response1 =
          testUserClient
              .getClustersAccessInfoForPrincipal(
                  SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), testScope)
              .execute();

      Assert.assertEquals(200, response1.code());

      final ClusterAccessInfo clusterAccessInfo = response1.body();
      // Only resource bindings exist for this user, so cluster-level access must be empty for
      // every scope and every row.
      Assert.assertEquals(0, clusterAccessInfo.getClusterAccess().size());
      // The resource type goes into the failure message; for a Developer row any returned type
      // must carry an empty list, and for ResourceOwner ["AlterAccess", "DescribeAccess"].
      for (String resourceType: clusterAccessInfo.getResourcesAccess().keySet()) {
        List<String> resourceAccess = clusterAccessInfo.getResourcesAccess().get(resourceType);
        Assert.assertEquals(
            "Access for " + resourceType, expectedResourceAccess, resourceAccess);
      }
    }
  }

  /**
   * Each cluster type is paired with the single scope the filter should return.
   */
  @DataProvider
  public static Object[][] listManagedClustersWithClusterTypeFilter() {
    return new Object[][]{
        { ClusterType.KAFKA_CLUSTER, KAFKA_CLUSTER },
        { ClusterType.KSQL_CLUSTER, KSQL_CLUSTER },
        { ClusterType.CONNECT_CLUSTER, CONNECT_CLUSTER },
        { ClusterType.SCHEMA_REGISTRY_CLUSTER, SCHEMA_REGISTRY_CLUSTER },
    };
  }

  /**
   * The user holds SystemAdmin on all four scopes, so without a filter all four would be listed;
   * with a filter exactly one must remain, e.g. KSQL_CLUSTER yields only kafka1/ksql1.
   */
  @Test
  @UseDataProvider(value = "listManagedClustersWithClusterTypeFilter")
  public void test_listManagedClustersWithClusterTypeFilter(
      ClusterType clusterType,
      Scope expectedScope
  ) throws IOException {
    String testUser = "testUser-" + TestStabilityUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // SystemAdmin role on all different types of clusters
    assignUserClusterRole(KAFKA_CLUSTER, testUser, "SystemAdmin");
    assignUserClusterRole(CONNECT_CLUSTER, testUser, "SystemAdmin");
    assignUserClusterRole(KSQL_CLUSTER, testUser, "SystemAdmin");
    assignUserClusterRole(SCHEMA_REGISTRY_CLUSTER, testUser, "SystemAdmin");

    RbacRestApi testUserClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, testUser, testUser);

    final Response<List<Scope>> response =
        testUserClient
            .getManagedClustersForPrincipal(
                SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), clusterType)
            .execute();
    Assert.assertEquals(200, response.code());

    final List<Scope> result = response.body();
    Assert.assertEquals(Collections.singletonList(expectedScope), result);
  }

  /**
   * Each row names a scope and a resource type that belongs to that kind of cluster, e.g.
   * Connector on the Connect scope, plus a literal resource name.
   */
  @DataProvider
  public static Object[][] securityAdminAndResourceOwnerSpecificData() {
    return new Object[][] {
        { KAFKA_CLUSTER, "Topic", "t1" },
        { KAFKA_CLUSTER, "Group", "g1" },
        { KAFKA_CLUSTER, "TransactionalId", "tranId" },
        { KAFKA_CLUSTER, "Cluster", "kafka-cluster" },
        { KSQL_CLUSTER, "KsqlCluster", "ksql-cluster" },
        { CONNECT_CLUSTER, "Connector", "c1" },
        { SCHEMA_REGISTRY_CLUSTER, "Subject", "s1" }
    };
  }

  // The user gets SecurityAdmin on the cluster and ResourceOwner on one specific resource.
  // The user must see AlterAccess and DescribeAccess for the owned resource type and only
  // DescribeAccess for the cluster and every other resource type.
  //  For Example:
  //    If a ResourceOwner role is bound on the Resource type = Topic, Literal = t1 then user
  //    will see AlterAccess and DescribeAccess for this resource and any other resources type
  //    would have Describe access.
  @Test
  @UseDataProvider(value = "securityAdminAndResourceOwnerSpecificData")
  public void testSecurityAdminAndResourceOwner(
      Scope scope,
      String resourceType,
      String resourceName
  ) throws IOException {
    String testUser = "testUser-" + TestStabilityUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // Add roles
    assignUserClusterRole(scope, testUser, "SecurityAdmin");
    assignUserResourceRole(
        scope, testUser, "ResourceOwner",
        Collections.singletonList(newResource(resourceType, resourceName, PatternType.LITERAL)));

    RbacRestApi testUserClient =
        RbacRetrofitFactory.build(
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, testUser, testUser);

    final Response<ClusterAccessInfo> response =
        testUserClient
            .getClustersAccessInfoForPrincipal(
                SecurityUtils.parseKafkaPrincipal(userPrincipalName(testUser)), scope)
            .execute();
    Assert.assertEquals(200, response.code());

    final ClusterAccessInfo clusterAccessInfo = response.body();

    // SecurityAdmin gives Describe Access to all the cluster and its resources
    Assert.assertEquals(Collections.singletonList("DescribeAccess"), clusterAccessInfo.getClusterAccess());

    for (String actualResourceType: clusterAccessInfo.getResourcesAccess().keySet()) {
      final List<String> resourceAccess = clusterAccessInfo.getResourcesAccess().get(actualResourceType);
      // The owned resource type expects Alter and Describe in that order; StringUtils.equals also
      // returns false, not an exception, if the returned key is null.
      if (StringUtils.equals(actualResourceType, resourceType)) {
        Assert.assertEquals(Arrays.asList("AlterAccess", "DescribeAccess"), resourceAccess);
      } else {
        Assert.assertEquals(Collections.singletonList("DescribeAccess"), resourceAccess);
      }
    }
  }

  /**
   * KafkaPrincipal.toString gives type and name joined by a colon, e.g. "User:testUser-7", the
   * same form the role helpers build by hand.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username).toString();
  }

  /**
   * Every resource in these tests uses PatternType.LITERAL, so a binding covers only the exact
   * name given.
   */
  private static ResourcePattern newResource(
      String type, String name, PatternType patternType) {
    return new ResourcePattern(type, name, patternType);
  }

  /**
   * 204 is the only accepted response; a failed grant fails the test here instead of surfacing
   * later as an unexpected lookup result.
   */
  private void assignUserClusterRole(Scope targetScope, String testUser, String clusterRole)
      throws IOException {

    int responseCode =
        userAdminClient.addClusterRoleForPrincipal(
            "User:" + testUser, clusterRole, targetScope).execute().code();
    Assert.assertEquals(204, responseCode);
  }

  /**
   * The scope and the resource patterns travel together in one ResourcesRequest; the call must
   * also answer 204 or the test fails.
   */
  private void assignUserResourceRole(
      Scope assignedScope,
      String testUser,
      String resourceRole,
      List<ResourcePattern> resourcePatterns) throws IOException {
    final int responseCode =
        userAdminClient
            .addRoleResourcesForPrincipal(
                "User:" + testUser,
                resourceRole,
                new ResourcesRequest(assignedScope, resourcePatterns))
            .execute().code();
    Assert.assertEquals(204, responseCode);
  }
}
