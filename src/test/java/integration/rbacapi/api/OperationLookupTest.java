/*
 * Integration tests for an RBAC REST service's operation-guidelines lookup, which says whether a
 * principal may perform an operation on ANY resource of a type in a scope, on SOME listed resource
 * patterns, or on NONE. setUp starts LDAP and RBAC clusters, fills a shared map of named scopes
 * and grants USER_ADMIN the UserAdmin role in each one. The static helpers then bind roles for new
 * per-test LDAP users through userAdminClient. Most tests run a lookup through two clients and
 * check the answer against the authorize endpoint for a Create on a concrete resource name.
 */
package integration.rbacapi.api;

import static java.util.Arrays.asList;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static utils.TestStabilityUtil.getUniqueInteger;

import com.google.common.collect.ImmutableSet;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationsResult;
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

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Response;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.ScopeBuilder;

@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class OperationLookupTest {

  /**
   * This is the principal that KafkaConfigSetupHelper.justLDAP configures the brokers with. setUp
   * uses it to authenticate the first client, which makes the first role binding.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * setUp binds this admin principal to UserAdmin in every scope. The helpers make each test
   * binding as this user, and the tests also look up guidelines as this user on behalf of other
   * principals.
   */
  private static final String USER_ADMIN = "cross_cluster_user_admin";

  /**
   * It is created in setUp. tearDown checks it for null, so a failed startup is not followed by a
   * null dereference during shutdown.
   */
  private static RbacClusters rbacClusters;
  /**
   * This is the id of the running Kafka cluster. Every scope stored under an MDS key nests under
   * it.
   */
  private static String mdsClusterId;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static Scope mdsKafkaClusterScope;
  /**
   * This client authenticates as USER_ADMIN and is built last in setUp. Every static helper uses
   * it, so the helpers can only run after setUp has finished.
   */
  private static RbacRestApi userAdminClient;
  /**
   * Maps the *_KEY strings to scopes built in setUp. The data providers supply only keys, and each
   * test resolves its scopes here at run time, after the map has been filled.
   */
  private static final Map<String, Scope> scopeMap = new HashMap<>();

  /**
   * Keys starting with MDS name scopes under mdsClusterId. Keys starting with MANAGED name scopes
   * under the generated managedKafkaId, and they serve as the negative scope for grants made under
   * the MDS keys and the other way round.
   */
  private static String MDS_KAFKA_KEY = "mdsCluster";
  private static String MDS_CONNECT_KEY = "mdsConnectCluster";
  private static String MDS_SR_KEY = "mdsSRCluster";
  private static String MDS_KSQL_KEY = "mdsKsqlCluster";
  private static String MANAGED_KAFKA_KEY = "managedKafkaCluster";
  private static String MANAGED_CONNECT_KEY = "managedConnectCluster";

  /**
   * These operation names are sent as strings to getGuidelines.
   * onlyCreateAndAlterAccessOperationsAreValid shows that these two get status 200, while Read,
   * Write, Describe, Alter and Delete get 404.
   */
  private static String CREATE = "Create";
  private static String ALTER_ACCESS = "AlterAccess";


  /**
   * The order matters. LDAP users exist before the clusters start and before any client
   * authenticates. The getRoleNames wait retries for up to 30 seconds, ignoring ConnectException,
   * until the HTTP listener serves the broker user. Only then are roles bound. Each binding must
   * return 204, so a startup problem fails the class here rather than in the individual tests.
   */
  @BeforeClass
  public static void setUp() throws Exception {

    // start up LDAP server, add users
    ldapServer = LdapServer.defaultServerNoUsers().start();
    ldapCrud = new ExampleComLdapCrud();
    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);

    // spinup RBAC clusters
    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));
    mdsClusterId = rbacClusters.kafkaClusterId();
    // This plain cluster scope is also stored under MDS_KAFKA_KEY. Tests that need no other scope
    // use it directly.
    mdsKafkaClusterScope = Scope.kafkaClusterScope(mdsClusterId);

    scopeMap.put(MDS_KAFKA_KEY, mdsKafkaClusterScope);
    // The Connect, SR and KSQL scopes nest a named sub-cluster under the running Kafka cluster.
    // Each sub-cluster name gets a getUniqueInteger suffix.
    scopeMap.put(MDS_CONNECT_KEY, ScopeBuilder.withKafka(mdsClusterId)
        .withConnect("mdsConnect" + getUniqueInteger())
        .build());
    scopeMap.put(MDS_SR_KEY, ScopeBuilder.withKafka(mdsClusterId)
        .withSR("mdsSR" + getUniqueInteger())
        .build());
    scopeMap.put(MDS_KSQL_KEY, ScopeBuilder.withKafka(mdsClusterId)
        .withKSQL("mdsKsql" + getUniqueInteger())
        .build());
    // The managed Kafka and Connect scopes share this one generated id. So MANAGED_CONNECT_KEY
    // nests under MANAGED_KAFKA_KEY, just as MDS_CONNECT_KEY nests under mdsClusterId.
    String managedKafkaId = "managedKafka" + getUniqueInteger();
    scopeMap.put(MANAGED_KAFKA_KEY, Scope.kafkaClusterScope(managedKafkaId));
    scopeMap.put(MANAGED_CONNECT_KEY, ScopeBuilder.withKafka(managedKafkaId)
        .withConnect("managedConnect" + getUniqueInteger())
        .build());

    // broker client for setup
    RbacRestApi brokerUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        BROKER_USER,
        BROKER_USER
    );

    // wait for cluster to get spun up
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

    // bind user admin across all scopes
    for (Scope scope : scopeMap.values()) {
      // The broker user's client makes this binding because USER_ADMIN holds no role yet.
      // Iterating values() covers all six scopes, including the managed ones, so later helper
      // calls as USER_ADMIN can bind roles in any scope of the map.
      int responseCode = brokerUserClient.addClusterRoleForPrincipal(
          "User:" + USER_ADMIN,
          "UserAdmin",
          scope
      ).execute().code();
      // 204 is the success status for a role binding, and the helpers below expect the same
      // status.
      assertEquals(204, responseCode);
    }

    // create a user client
    userAdminClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        USER_ADMIN,
        USER_ADMIN
    );
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      // This runs in finally, so security configs are cleared and the thread check runs even when
      // cluster shutdown throws. The thread check comes last, after everything else has been
      // stopped.
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {
    // Checks that basic auth through RbacRetrofitFactory works for USER_ADMIN and that setUp's
    // binding is visible. The role names for USER_ADMIN in the running cluster's scope must
    // include UserAdmin.
    Response response = userAdminClient.getRoles().execute();
    assertNotNull(response);
    assertEquals(200, response.code());

    Response<List<String>> response1
        = userAdminClient.getRoleNamesForPrincipal("User:" + USER_ADMIN, mdsKafkaClusterScope).execute();
    assertNotNull(response1);
    assertEquals(200, response1.code());
    assertTrue(response1.body().contains("UserAdmin"));
  }

  /**
   * Each row gives the scope key to bind in, a scope key where the binding must not apply, the
   * cluster role and the resource type to look up. Rows come in mirrored pairs, so each grant is
   * checked with the running and managed ids swapped.
   */
  @DataProvider
  public static Object[][] clusterRoleTestData() {
    return new Object [][]{
        // assignedScope, negativeScope, roleName, resourceType
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "SystemAdmin", "Topic"},
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "ClusterAdmin", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "SystemAdmin", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "ClusterAdmin", "Topic"},

        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "SystemAdmin", "Connector"},
        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "ClusterAdmin", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "SystemAdmin", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "ClusterAdmin", "Connector"},
    };
  }

  @Test
  @UseDataProvider("clusterRoleTestData")
  public void clusterRoleTests(
      String targetScopeKey,
      String negativeScopeKey,
      String clusterRole,
      String resourceType
  ) throws IOException {
    // A cluster role makes Create unrestricted in its scope, even with a narrower ResourceOwner
    // binding on "clicks" present, so the lookup returns ANY with no patterns. The negative scope
    // gives NONE. Authorize agrees: Create on "PANTS!", a name that matches no resource binding,
    // is allowed only in the assigned scope.
    Scope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    // The cluster role is bound first and the ResourceOwner pattern second. The asserts expect the
    // cluster role, not the pattern, to decide the answer.
    assignUserClusterRole(assignedScope, testUser, clusterRole);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner",
        Collections.singletonList(
            new ResourcePattern(resourceType, "clicks", PatternType.LITERAL)
        ));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    // verify results
    for (RbacRestApi restClient : asList(userAdminClient, testUserClient)) {
      // Both clients must get the same answer. The admin looks up on behalf of the test user, and
      // the test user looks up its own guidelines while holding only the bindings made above.
      OperationGuidelines operationGuidelines =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope)
          .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.ANY));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);


      // The negative scope has the same shape as assignedScope but sits under the other Kafka id,
      // so the bindings made above must not reach it.
      Scope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope)
              .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * This has the same layout as clusterRoleTestData but uses resource-level roles. Both
   * wildcardResourceRoleTests and limitedResourceRoleTests read it, so changing a row changes the
   * cases of both tests.
   */
  @DataProvider
  public static Object[][] resourceRoleTestData() {
    return new Object[][]{
        // assignedScope, negativeScope, roleName, resourceType
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "DeveloperManage", "Topic"},
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "ResourceOwner", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "DeveloperManage", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "ResourceOwner", "Topic"},

        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "DeveloperManage", "Connector"},
        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "ResourceOwner", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "DeveloperManage", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "ResourceOwner", "Connector"},
    };
  }

  @Test
  @UseDataProvider("resourceRoleTestData")
  public void wildcardResourceRoleTests(
      String targetScopeKey,
      String negativeScopeKey,
      String resourceRole,
      String resourceType
  ) throws IOException {
    // A LITERAL pattern named "*" matches every resource of the type. With it bound, the lookup
    // reports ANY with an empty pattern list, and the prefix and literal bound alongside it are
    // not listed.
    Scope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    ResourcePattern wildcard = new ResourcePattern(resourceType, "*", PatternType.LITERAL);
    ResourcePattern prefix = new ResourcePattern(resourceType, "sushi", PatternType.PREFIXED);
    ResourcePattern literal = new ResourcePattern(resourceType, "clicks", PatternType.LITERAL);

    // All three patterns go in one binding call, and the wildcard must override the other two
    // within that call.
    assignUserResourceRole(
        assignedScope,
        testUser,
        resourceRole,
        Arrays.asList(wildcard, prefix, literal)
    );


    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    // verify results
    for (RbacRestApi restClient : asList(userAdminClient, testUserClient)) {
      OperationGuidelines operationGuidelines =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope)
              .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.ANY));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      Scope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope)
              .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  @Test
  @UseDataProvider("resourceRoleTestData")
  public void limitedResourceRoleTests(
      String targetScopeKey,
      String negativeScopeKey,
      String resourceRole,
      String resourceType
  ) throws IOException {
    // Without a wildcard the answer is SOME, with the bound patterns listed. Authorize follows the
    // pattern types: "salmon" matches the literal, and "sushi" and "sushi-2020" both start with
    // the prefix "sushi". "PANTS!" matches neither and is denied. In the negative scope every name
    // is denied.
    Scope assignedScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    ResourcePattern literal = new ResourcePattern(resourceType, "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern(resourceType, "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    // verify results
    for (RbacRestApi restClient : asList(userAdminClient, testUserClient)) {
      OperationGuidelines operationGuidelines =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope)
              .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
      // contains only checks that both patterns are present, so extra entries in the list would
      // not fail these asserts.
      assertTrue(operationGuidelines.resourcePatterns.contains(literal));
      assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "salmon", AuthorizeResult.ALLOWED);
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi", AuthorizeResult.ALLOWED);
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi-2020", AuthorizeResult.ALLOWED);
      verifyAuthorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);


      Scope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines = restClient.getGuidelines(
          resourceType, "User:" + testUser, CREATE, negativeScope).execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "salmon", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi-2020", AuthorizeResult.DENIED);
      verifyAuthorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  @Test
  public void groupInheritance() throws IOException {

    // Access gained through group membership must show up in the lookup. The user starts at SOME
    // through a ResourceOwner binding and must reach ANY once a group that holds ClusterAdmin in
    // the same scope includes the user.
    Scope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    ResourcePattern literal = new ResourcePattern("Topic", "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Arrays.asList(literal, prefixed));

    OperationGuidelines operationGuidelines =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
            .execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));


    String testAdminsGroup = "testAdmins-" + getUniqueInteger();
    ldapCrud.createGroup(testAdminsGroup);

    // The group binding is made before the user joins the group in LDAP, so the later change in
    // the answer comes from the membership change alone.
    int responseCode = userAdminClient.addClusterRoleForPrincipal(
        "Group:" + testAdminsGroup,
        "ClusterAdmin",
        assignedScope
    ).execute().code();
    assertEquals(204, responseCode);

    ldapCrud.addUserToGroup(testUser, testAdminsGroup);

    // This polls for up to 30 seconds instead of checking once, because the lookup may not reflect
    // the new LDAP membership right away. untilAsserted retries while the assertion throws and
    // fails with its message on timeout.
    await().atMost(30, TimeUnit.SECONDS).untilAsserted(() -> {
      assertEquals(
          "Adding a user to a group to grant new access timeout",
          OperationsResult.ANY,
          userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
              .execute().body().operationsResult
      );
    });
  }

  @Test
  public void resourceRoleGrantsMergeAndDedup() throws IOException {
    // Patterns from separate role bindings merge into one list, and a pattern granted twice is
    // listed once. ResourceOwner on the literal "salmon" gives 1 pattern. DeveloperManage on the
    // prefix "sushi" raises the count to 2. DeveloperManage on the literal "salmon" leaves it at
    // 2, because "salmon" is already listed through ResourceOwner.
    Scope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    ResourcePattern literal = new ResourcePattern("Topic", "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Collections.singletonList(literal));

    OperationGuidelines operationGuidelines =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
            .execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));

    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(prefixed));
    operationGuidelines =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
            .execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // This second DeveloperManage call adds to that role's bindings rather than replacing them,
    // since the prefix "sushi" is still expected afterwards.
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(literal));
    operationGuidelines =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
            .execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
  }

  @Test
  public void resourceSquashLogic() throws IOException {
    // Patterns that a broader bound pattern covers are dropped from the guideline list.
    Scope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    // prefix that shadows others
    ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);

    // this prefix internally shadowed in the group by others
    ResourcePattern prefixShadow1 = new ResourcePattern("Topic", "sushi-roll", PatternType.PREFIXED);

    // both internally and externally shadowed
    ResourcePattern literalShadow1 = new ResourcePattern("Topic", "sushi", PatternType.LITERAL);
    ResourcePattern literalShadow2 = new ResourcePattern("Topic", "sushi-2020", PatternType.LITERAL);

    // not shadowed
    ResourcePattern literal1 = new ResourcePattern("Topic", "ramen", PatternType.LITERAL);
    ResourcePattern literal2 = new ResourcePattern("Topic", "suuushi", PatternType.LITERAL);
    ResourcePattern literal3 = new ResourcePattern("Topic", "tuna", PatternType.LITERAL);

    assignUserResourceRole(assignedScope, testUser, "ResourceOwner",
        Arrays.asList(prefixed, prefixShadow1, literalShadow1, literalShadow2, literal1, literal2, literal3));

    OperationGuidelines operationGuidelines =
        userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope)
            .execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));
    // Seven patterns are bound. The prefix "sushi" covers the prefix "sushi-roll" and the literals
    // "sushi" and "sushi-2020", so those three are dropped. "ramen", "tuna" and "suuushi" stay
    // because none of them starts with "sushi". That leaves 4: the prefix and three literals.
    assertThat(operationGuidelines.resourcePatterns.size(), is(4));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal1));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal3));
  }

  /**
   * These cluster-scoped roles are expected, per weakClusterRoleTests, not to grant Create on the
   * resource type, even though they are bound on the whole cluster.
   */
  @DataProvider
  public static Object[][] weakClusterScopedRoles() {
    return new Object[][]{
        // assignedTo, clusterRole, resourceType
        {MDS_KAFKA_KEY, "UserAdmin", "Topic"},
        {MDS_KAFKA_KEY, "Operator", "Topic"},
        {MDS_KAFKA_KEY, "SecurityAdmin", "Topic"},

        {MDS_CONNECT_KEY, "UserAdmin", "Connector"},
        {MDS_CONNECT_KEY, "Operator", "Connector"},
        {MDS_CONNECT_KEY, "SecurityAdmin", "Connector"},
    };
  }

  @Test
  @UseDataProvider("weakClusterScopedRoles")
  public void weakClusterRoleTests(
      String targetScopeKey,
      String clusterRole,
      String resourceType
  ) throws IOException {
    // Each role is bound in the target scope only, with no resource bindings. The lookup must
    // return NONE with no patterns, and authorize must deny Create on "PANTS!" there too.
    Scope targetScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);
    assignUserClusterRole(targetScope, testUser, clusterRole);

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    // verify results
    for (RbacRestApi restClient : asList(userAdminClient, testUserClient)) {
      OperationGuidelines operationGuidelines =
          restClient.getGuidelines(resourceType, "User:" + testUser, CREATE, targetScope)
              .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // verify through authorize
      verifyAuthorizeForCreate(restClient, targetScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * The fourth column can differ from the third. The last two rows grant on Group but look up
   * Topic, which checks that even ResourceOwner does not carry over to another resource type. The
   * first four rows use roles that, per the test, do not grant Create.
   */
  @DataProvider
  public static Object[][] weakResourceScopedRoles() {
    return new Object[][]{
        // assignedTo, resourceRole, grantResourceType, lookupResourceType
        {MDS_KAFKA_KEY, "DeveloperRead", "Topic", "Topic"},
        {MDS_KAFKA_KEY, "DeveloperWrite", "Topic", "Topic"},

        {MDS_CONNECT_KEY, "DeveloperRead", "Connector", "Connector"},
        {MDS_CONNECT_KEY, "DeveloperWrite", "Connector", "Connector"},

        {MDS_KAFKA_KEY, "DeveloperManage", "Group", "Topic"},
        {MDS_KAFKA_KEY, "ResourceOwner", "Group", "Topic"},
    };
  }

  @Test
  @UseDataProvider("weakResourceScopedRoles")
  public void weakResourceRoleTests(
      String targetScopeKey,
      String resourceRole,
      String grantRT,
      String lookupRT
  ) throws IOException {
    Scope targetScope = scopeMap.get(targetScopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    // The patterns use grantRT while the lookup and authorize use lookupRT. So for the Group rows
    // "salmon" is bound as a group, and Create on topic "salmon" must still be denied.
    ResourcePattern literal = new ResourcePattern(grantRT, "salmon", PatternType.LITERAL);
    ResourcePattern prefixed = new ResourcePattern(grantRT, "sushi", PatternType.PREFIXED);
    assignUserResourceRole(targetScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    // verify results
    for (RbacRestApi restClient : asList(userAdminClient, testUserClient)) {
      OperationGuidelines operationGuidelines =
          restClient.getGuidelines(lookupRT, "User:" + testUser, CREATE, targetScope)
              .execute().body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());

      // Verify through authorize
      verifyAuthorizeForCreate(restClient, targetScope, testUser, lookupRT, "salmon", AuthorizeResult.DENIED);
    }
  }

  @Test
  public void resourcesWithCreateOperation() throws IOException {
    // Bindings are made across two scopes and several roles, then one lookup per resource type is
    // run as the test user. Each lookup must list the pattern that grants Create there.
    // DeveloperRead bindings on "r1", "r2" and the cluster are made too, but containsAll only
    // requires the expected patterns to be present.
    Scope kafkaScope = mdsKafkaClusterScope;
    Scope connectScope = scopeMap.get(MDS_CONNECT_KEY);

    String testUser = "testUser-" + getUniqueInteger();

    ldapCrud.createUser(testUser);
    assignUserResourceRole(kafkaScope, testUser, "DeveloperManage", Arrays.asList(
        new ResourcePattern("Topic", "t1", PatternType.LITERAL)
    ));
    assignUserResourceRole(connectScope, testUser, "DeveloperManage", Arrays.asList(
        new ResourcePattern("Connector", "c1", PatternType.LITERAL)
    ));
    assignUserResourceRole(kafkaScope, testUser, "ResourceOwner", Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
    ));
    assignUserResourceRole(kafkaScope, testUser, "DeveloperRead", Arrays.asList(
        new ResourcePattern("Topic", "r1", PatternType.LITERAL),
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
    ));
    assignUserResourceRole(connectScope, testUser, "DeveloperRead", Arrays.asList(
        new ResourcePattern("Connector", "r2", PatternType.LITERAL)
    ));

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    OperationGuidelines connectorGuidelines = testUserClient.getGuidelines(
        "Connector", "User:" + testUser, CREATE, connectScope
    ).execute().body();
    assertThat(connectorGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(connectorGuidelines.resourcePatterns.containsAll(
        ImmutableSet.of(new ResourcePattern("Connector", "c1", PatternType.LITERAL))
    ));

    // The literal "kafka-cluster" is bound through both ResourceOwner and DeveloperRead, and this
    // lookup must report SOME with that pattern.
    OperationGuidelines clusterGuidelines = testUserClient.getGuidelines(
        "Cluster", "User:" + testUser, CREATE, kafkaScope
    ).execute().body();
    assertThat(clusterGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(clusterGuidelines.resourcePatterns.containsAll(
        ImmutableSet.of(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL))
    ));

    OperationGuidelines topicGuidelines = testUserClient.getGuidelines(
        "Topic", "User:" + testUser, CREATE, kafkaScope
    ).execute().body();
    assertThat(topicGuidelines.operationsResult, is(OperationsResult.SOME));
    assertTrue(topicGuidelines.resourcePatterns.containsAll(
        ImmutableSet.of(new ResourcePattern("Topic", "t1", PatternType.LITERAL))
    ));
  }

  /**
   * Rows with a null name bind several patterns of the type. Rows with a name bind only that
   * literal; these rows are the Cluster and KsqlCluster types.
   */
  @DataProvider
  public static Object[][] dataForResourcesWithAlterAccessOperation() {
    return new Object[][]{
        // scope, resourceType, resourceName
        {MDS_KAFKA_KEY, "Topic", null},
        {MDS_KAFKA_KEY, "Group", null},
        {MDS_KAFKA_KEY, "TransactionalId", null},
        {MDS_KAFKA_KEY, "Cluster", "kafka-cluster"},

        {MDS_SR_KEY, "Subject", null},

        {MDS_CONNECT_KEY, "Connector", null},

        {MDS_KSQL_KEY, "KsqlCluster", "ksql-cluster"},
    };
  }

  @Test
  @UseDataProvider("dataForResourcesWithAlterAccessOperation")
  public void resourcesWithAlterAccessOperation(
      String scopeKey,
      String testResourceType,
      String testResourceName
  ) throws IOException {
    // ResourceOwner patterns count for AlterAccess, while DeveloperRead patterns on the same type
    // do not. With a null name, ResourceOwner binds the literals "t1" and "t2" and the prefixes
    // "pre" and "prefix". That yields 3 patterns, since "prefix" starts with "pre" and is covered
    // by it. "r1", "r2" and "st" from DeveloperRead add nothing.
    Scope targetScope = scopeMap.get(scopeKey);

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    // These stay null on the named branch, which asserts only the size of the list.
    ResourcePattern t1 = null;
    ResourcePattern t2 = null;
    ResourcePattern pre = null;
    if (testResourceName != null) {
      assignUserResourceRole(targetScope, testUser, "ResourceOwner", Arrays.asList(
          new ResourcePattern(testResourceType, testResourceName, PatternType.LITERAL)
      ));
    } else {
      t1 = new ResourcePattern(testResourceType, "t1", PatternType.LITERAL);
      t2 = new ResourcePattern(testResourceType, "t2", PatternType.LITERAL);
      pre = new ResourcePattern(testResourceType, "pre", PatternType.PREFIXED);
      assignUserResourceRole(targetScope, testUser, "ResourceOwner", Arrays.asList(
          t1,
          t2,
          pre,
          new ResourcePattern(testResourceType, "prefix", PatternType.PREFIXED)
      ));
    }
    // For KsqlCluster no DeveloperRead binding is made, so ResourceOwner is the only role bound
    // there.
    if (!"KsqlCluster".equals(testResourceType)) {
      if (testResourceName != null) {
        assignUserResourceRole(targetScope, testUser, "DeveloperRead", Arrays.asList(
            new ResourcePattern(testResourceType, testResourceName, PatternType.LITERAL)
        ));
      } else {
        assignUserResourceRole(targetScope, testUser, "DeveloperRead", Arrays.asList(
            new ResourcePattern(testResourceType, "r1", PatternType.LITERAL),
            new ResourcePattern(testResourceType, "r2", PatternType.LITERAL),
            new ResourcePattern(testResourceType, "st", PatternType.PREFIXED)
        ));
      }
    }

    RbacRestApi testUserClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        testUser,
        testUser
    );

    OperationGuidelines operationGuidelines =
        testUserClient.getGuidelines(testResourceType, "User:" + testUser, ALTER_ACCESS, targetScope)
            .execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(OperationsResult.SOME));

    // On the named branch ResourceOwner and DeveloperRead share one literal, so a single pattern
    // is expected however the two roles combine.
    if (testResourceName != null) {
      assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    } else {
      assertThat(operationGuidelines.resourcePatterns.size(), is(3));
      assertTrue(operationGuidelines.resourcePatterns.containsAll(ImmutableSet.of(t1, t2, pre)));
    }
  }


  // negative tests
  @Test
  public void onlyResourceTypeAllIsNotValid() throws IOException {
    // The resource type "All" gets status 500. The user holds ClusterAdmin in the scope, so the
    // error comes from the resource type and not from a lack of access.
    Scope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");
    retrofit2.Response<OperationGuidelines> response =
        userAdminClient.getGuidelines(
            "All",
            "User:" + testUser,
            CREATE,
            assignedScope
        ).execute();
    assertEquals(500, response.code());
  }

  @Test
  public void onlyCreateAndAlterAccessOperationsAreValid() throws IOException {
    // The same admin asks about a ClusterAdmin user on Topic. Create and AlterAccess must return
    // 200, and each other listed operation must return 404.
    Scope assignedScope = mdsKafkaClusterScope;

    String testUser = "testUser-" + getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    // these operations are valid
    for (String operation : new String[]{CREATE, ALTER_ACCESS}) {
      retrofit2.Response<OperationGuidelines> response =
          userAdminClient.getGuidelines(
              "Topic",
              "User:" + testUser,
              operation,
              assignedScope
          ).execute();
      assertEquals(200, response.code());
    }

    // all of these operations are invalid
    for (String operation : new String[]{"Read", "Write", "Describe", "Alter", "Delete"}) {
      retrofit2.Response<OperationGuidelines> response =
          userAdminClient.getGuidelines(
              "Topic",
              "User:" + testUser,
              operation,
              assignedScope
          ).execute();
      assertEquals(404, response.code());
    }
  }

  /**
   * Binds a cluster role for the user in targetScope, acting as USER_ADMIN, and fails the calling
   * test unless the server answers 204. It needs setUp's UserAdmin binding in that scope.
   */
  private static void assignUserClusterRole(
      Scope targetScope,
      String testUser, String
      clusterRole
  ) throws IOException {
    int responseCode = userAdminClient.addClusterRoleForPrincipal(
        "User:" + testUser,
        clusterRole,
        targetScope)
        .execute().code();
    assertEquals(204, responseCode);
  }

  /**
   * Binds resourceRole to the given patterns in assignedScope for the user, acting as USER_ADMIN,
   * and requires status 204. Repeated calls add bindings: resourceRoleGrantsMergeAndDedup relies
   * on earlier patterns staying after later calls.
   */
  private static void assignUserResourceRole(
      Scope assignedScope,
      String testUser,
      String resourceRole,
      List<ResourcePattern> resourcePatterns
  ) throws IOException {
    int responseCode = userAdminClient
        .addRoleResourcesForPrincipal(
            "User:" + testUser,
            resourceRole,
            new ResourcesRequest(assignedScope, resourcePatterns)
        ).execute().code();
    assertEquals(204, responseCode);
  }

  /**
   * Sends one Create action on resourceName in the given scope, on behalf of the user, through the
   * given client, so authorize is checked as both the admin and the user. The body holds one
   * result per action, so exactly one result is expected and compared with expectedResult.
   */
  private static void verifyAuthorizeForCreate(
      RbacRestApi restClient,
      Scope scope,
      String testUser,
      String resourceType,
      String resourceName,
      AuthorizeResult expectedResult
  ) throws IOException {
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        "User:" + testUser,
        Collections.singletonList(new Action(
            scope,
            new ResourceType(resourceType),
            resourceName,
            new Operation(CREATE)
        )));
    Response<List<AuthorizeResult>> response = restClient.authorize(authorizeRequest).execute();
    assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    assertEquals(1, results.size());
    assertEquals(expectedResult, results.get(0));
  }
}
