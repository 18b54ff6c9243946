/*
 * Shared base for integration tests of the MDS user and group listing endpoint, which is backed by
 * LDAP. setupClusters starts an LDAP server through defaultServerNoUsers and creates the broker
 * and user-admin accounts. It then boots RBAC clusters from a config the subclass supplies, and
 * has the broker user grant UserAdmin to the user admin on a Kafka scope and a KSQL scope. Tests
 * create randomly named LDAP users and groups through helpers that also record the names in static
 * lists, and these lists drive both the expected lists compared with MDS and the cleanup run
 * around each test. Because the shown checks poll until MDS reflects LDAP changes, subclasses must
 * call setupClusters from a @BeforeClass method before any test runs.
 */
package integration.rbacapi.api;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.bridge.SLF4JBridgeHandler;

import retrofit2.Response;

import utils.MdsConfigUtil;
import utils.ScopeBuilder;

@Category(IntegrationTest.class)
public abstract class UserGroupTestsCommon {

  static {
    // Route java.util.logging output through SLF4J
    LogManager.getLogManager().reset();
    // Resetting the LogManager removes the default java.util.logging handlers, so records
    // forwarded by the bridge are not also printed by the console handler.
    SLF4JBridgeHandler.install();
  }

  private static LdapServer ldapServer;
  /**
   * Every LDAP write in these tests goes through this object, and it stays null until
   * setupClusters runs.
   */
  private static LdapCrud ldapCrud;

  /**
   * The broker user and the user admin are created in LDAP before the cluster boots and are never
   * in currentLdapUsers, so getExpectedListOfAllUsers adds them by hand; each logs in with its
   * name as password.
   */
  protected static final String BROKER_USER = "kafka";
  protected static final String USER_ADMIN = "cross_cluster_user_admin";
  /**
   * The subclass passes this value as ldap.refresh.interval.ms and the wait helpers also use it as
   * poll delay and interval, so MDS is checked at the same cadence it refreshes.
   */
  protected static final int LDAP_REFRESH_INTERVAL_MS = 10;
  /**
   * Upper bound for each propagation wait: at a 10 ms interval that allows about 500 polls before
   * the assertion fails.
   */
  protected static final int LDAP_MAX_PROPAGATION_INTERVAL_MS = 5000;

  /**
   * Names are appended in creation order, and cleanupUsersGroups relies on the last element being
   * the newest entry.
   */
  private static List<String> currentLdapUsers = new LinkedList<>();
  private static List<String> currentLdapGroups = new LinkedList<>();
  private static RbacClusters rbacCluster;
  /**
   * All MDS list reads and role grants in the helpers go through this client, so they run with the
   * user admin's rights.
   */
  private static RbacRestApi userAdminClient;
  private static RbacRestApi brokerUserClient;
  protected static Scope KAFKA_CLUSTER;
  /**
   * The KSQL scope sits under the same Kafka cluster id, and tests use it to show that rights on
   * the Kafka cluster alone do not open the nested KSQL scope.
   */
  protected static Scope KSQL_CLUSTER;
  static {
    KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
    KSQL_CLUSTER = ScopeBuilder.withKafka("kafka1").withKSQL("ksql1").build();
  }

  /**
   * Order matters: the LDAP server and both base users must exist before RbacClusters is built,
   * because the boot wait and the role grants authenticate as BROKER_USER against LDAP.
   */
  protected static void setupClusters(RbacClusters.Config rbacConfig) throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    ldapCrud = new ExampleComLdapCrudWithMemberOf();
    ldapCrud.createUser(BROKER_USER);
    ldapCrud.createUser(USER_ADMIN);

    rbacCluster = new RbacClusters(rbacConfig);
    // Role grants below would fail with a connection error if sent before the REST listener
    // answers, so the boot wait must come first.
    waitForClusterToBoot();

    // Grant the user admin its cluster roles over REST
    brokerUserClient = getApiClientForNewUser(BROKER_USER);
    brokerUserClient.addClusterRoleForPrincipal("User:"+USER_ADMIN, "UserAdmin", KAFKA_CLUSTER)
        .execute();
    brokerUserClient.addClusterRoleForPrincipal("User:"+USER_ADMIN, "UserAdmin", KSQL_CLUSTER)
        .execute();

    // Built only after the grants so the client is used once the user admin holds UserAdmin on
    // both scopes.
    userAdminClient = getApiClientForNewUser(USER_ADMIN);
  }

  /**
   * Errors while stopping are printed rather than rethrown, and the thread-leak check in finally
   * runs whether or not stopping succeeded.
   */
  @AfterClass
  public static void tearDown() {
    try {
      ldapServer.stop();

      if (rbacCluster != null) {
        rbacCluster.shutdown();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      KafkaTestUtils.verifyThreadCleanup();
    }
  }


  /**
   * Cleaning both before and after each test means a test starts with only the two base users in
   * LDAP, even if an earlier test stopped midway.
   */
  @Before
  public void setup() throws Exception {
    cleanupUsersGroups();
  }

  @After
  public void cleanup() throws Exception {
    cleanupUsersGroups();
  }

  ///////////////////////////////////////////////////////////////////////////////
  //                                 Integration tests
  ///////////////////////////////////////////////////////////////////////////////

  @Test
  public void accessCheck_nonAdminUserShouldNotSeeAnything() throws Exception {
    // getApiClientForNewUser blocks until MDS accepts the new user's credentials, so a 403 below
    // means no access rather than failed login.
    String testUser = createUser();
    RbacRestApi testUserClient = getApiClientForNewUser(testUser);

    // A user with no roles gets 403 on both scopes for the three valid type values, while an
    // invalid type still yields 400.
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
  }

  @Test
  public void accessCheck_anyClusterAdminShouldSeeSomethingForCorrectScope() throws Exception {
    String testUser = createUser();
    RbacRestApi testUserClient = getApiClientForNewUser(testUser);

    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);

    // UserAdmin is granted on the Kafka scope only, so the KSQL check that follows must stay at
    // 403.
    assignClusterRoleToUser(KAFKA_CLUSTER, testUser, "UserAdmin");

    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
  }

  @Test
  public void accessCheck_anyResourceOwnerShouldSeeSomethingForCorrectScope() throws Exception {
    String testUser = createUser();
    RbacRestApi testUserClient = getApiClientForNewUser(testUser);

    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, false);

    // A literal "*" topic pattern with ResourceOwner is the only right this user holds, and it is
    // enough for a 200 on the Kafka scope.
    ResourcePattern resourcePattern = new ResourcePattern("Topic", "*", PatternType.LITERAL);
    assignResourceRoleToUser(KAFKA_CLUSTER, testUser, "ResourceOwner",
        Collections.singletonList(resourcePattern));

    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(testUserClient, KSQL_CLUSTER, false);
  }

  @Test
  public void accessCheck_usersInheritAdminPermissionsFromGroups() throws Exception {
    ////////////////////
    // Kafka Cluster

    String kafkaAdminUser = createUser();
    RbacRestApi kafkaAdminClient = getApiClientForNewUser(kafkaAdminUser);

    accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KAFKA_CLUSTER, false);

    String kafkaAdminGroup = createGroup();
    addUserToGroup(kafkaAdminUser, kafkaAdminGroup);

    // Waiting until MDS lists the user and group before the group grant keeps the access check
    // from racing the LDAP refresh that resolves membership.
    waitAndCheckForUserToAppear(kafkaAdminUser);
    waitAndCheckForGroupToAppear(kafkaAdminGroup);

    assignClusterRoleToGroup(KAFKA_CLUSTER, kafkaAdminGroup, "UserAdmin");

    accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(kafkaAdminClient, KSQL_CLUSTER, false);

    ////////////////////
    // Resource Owner

    String resourceOwnerUser = createUser();
    RbacRestApi resourceOwnerClient = getApiClientForNewUser(resourceOwnerUser);

    accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KAFKA_CLUSTER, false);

    String resourceOwnerGroup = createGroup();
    addUserToGroup(resourceOwnerUser, resourceOwnerGroup);

    waitAndCheckForUserToAppear(resourceOwnerUser);
    waitAndCheckForGroupToAppear(resourceOwnerGroup);

    ResourcePattern resourcePattern = new ResourcePattern("Topic", "*", PatternType.LITERAL);
    assignResourceRoleToGroup(KAFKA_CLUSTER, resourceOwnerGroup, "ResourceOwner",
        Collections.singletonList(resourcePattern));

    accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KAFKA_CLUSTER, true);
    accessCheckIfClientCanActAsAdminOnScope(resourceOwnerClient, KSQL_CLUSTER, false);
  }

  @Test
  public void commonContentCheck_shouldSeeCorrectUserGroupList() throws Exception {
    // Both base users are put into a group because the expected user list always includes them,
    // and under GROUPS search mode users without a group are not listed.
    String adminGroup = createGroup();
    addUserToGroup(BROKER_USER, adminGroup);
    addUserToGroup(USER_ADMIN, adminGroup);

    waitAndCheckForMdsDataToMatchLocalData();

    String user1 = createUser();
    String user2 = createUser();

    String group = createGroup();
    addUserToGroup(user1, group);
    addUserToGroup(user2, group);

    waitAndCheckForMdsDataToMatchLocalData();

    // These helpers also drop the names from the local lists, so the next wait expects only the
    // base users and adminGroup.
    deleteUser(user1);
    deleteUser(user2);
    deleteGroup(group);

    waitAndCheckForMdsDataToMatchLocalData();
  }

  @Test
  public void commonContentCheck_shouldGetDeterministicSortedOutput() throws Exception {
    String adminGroup = createGroup();
    addUserToGroup(BROKER_USER, adminGroup);
    addUserToGroup(USER_ADMIN, adminGroup);

    // Ten random users and groups give enough entries that an unsorted response would very likely
    // differ from its sorted copy.
    for (int i = 0; i < 10; i++) {
      String group = createGroup();
      String user = createUser();

      addUserToGroup(user, group);
    }

    waitAndCheckForMdsDataToMatchLocalData();

    // Ensure repeated calls return the same output
    Assert.assertEquals(getUserListReturnedByMds(), getUserListReturnedByMds());
    Assert.assertEquals(getGroupListReturnedByMds(), getGroupListReturnedByMds());
    Assert.assertEquals(getUserAndGroupReturnedByMds(), getUserAndGroupReturnedByMds());

    // Ensure the output is sorted in natural ascending order
    List<String> sortedUserList = getUserListReturnedByMds().stream()
        .sorted()
        .collect(Collectors.toList());
    Assert.assertEquals(sortedUserList, getUserListReturnedByMds());

    List<String> sortedGroupList = getGroupListReturnedByMds().stream()
        .sorted()
        .collect(Collectors.toList());
    Assert.assertEquals(sortedGroupList, getGroupListReturnedByMds());

    List<String> sortedPrincipalList = getUserAndGroupReturnedByMds().stream()
        .sorted()
        .collect(Collectors.toList());
    Assert.assertEquals(sortedPrincipalList, getUserAndGroupReturnedByMds());
  }

  ///////////////////////////////////////////////////////////////////////////////
  //                         Helpers for individual tests
  ///////////////////////////////////////////////////////////////////////////////

  protected static void assertEqualsWithAwait(Object expected, Callable<Object> actual) {
    // Retries actual.call() until it equals expected, failing after 2 seconds; an exception thrown
    // by the call also counts as a failed attempt and is retried.
    Awaitility.await().atMost(2, TimeUnit.SECONDS).untilAsserted(
        () -> Assert.assertEquals(expected, actual.call())
    );
  }

  private static void accessCheckIfClientCanActAsAdminOnScope(
      RbacRestApi client, Scope scope, boolean expectedToHaveAccess) throws IOException {
    // 403 is the code for a caller without rights on the scope.
    int expectedResponseCode = expectedToHaveAccess ? 200 : 403;
    // Both branches give 400: the test expects an invalid type to be rejected as bad input whether
    // or not the caller has access.
    int expectedResponseCodeForInvalidParam = expectedToHaveAccess ? 400 : 400;

    // Check for access as user and group, and sanity check validation
    int responseCode = client.getUserGroupList(scope, null).execute().code();
    Assert.assertEquals(expectedResponseCode, responseCode);

    responseCode = client.getUserGroupList(scope, "user").execute().code();
    Assert.assertEquals(expectedResponseCode, responseCode);

    responseCode = client.getUserGroupList(scope, "group").execute().code();
    Assert.assertEquals(expectedResponseCode, responseCode);

    responseCode = client.getUserGroupList(scope, "NeitherUserNorGroup").execute().code();
    Assert.assertEquals(expectedResponseCodeForInvalidParam, responseCode);
  }

  private static void waitForClusterToBoot() {
    RbacRestApi userClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, BROKER_USER, BROKER_USER);

    // ConnectException is ignored so polling continues while the HTTP listener is not yet open;
    // any other exception ends the wait at once, and after 25 s the message is reported.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(25000, TimeUnit.MILLISECONDS)
        .untilAsserted(() ->
            Assert.assertEquals("MDS/Kafka didn't start in time.",
                200L, userClient.getRoleNames().execute().code())
        );
  }

  protected static String createUser() {
    // Eight random letters make name clashes across tests unlikely; recording the name lets
    // cleanup delete it later.
    String testUser = "testUser-" + RandomStringUtils.randomAlphabetic(8);
    ldapCrud.createUser(testUser);
    currentLdapUsers.add(testUser);
    return testUser;
  }

  protected static void deleteUser(String username) {
    ldapCrud.deleteUser(username);
    // List.remove drops the first matching name, so the expected user list no longer contains it.
    currentLdapUsers.remove(username);
  }

  protected static String createGroup() {
    String testGroup = "testGroup-" + RandomStringUtils.randomAlphabetic(8);
    ldapCrud.createGroup(testGroup);
    currentLdapGroups.add(testGroup);
    return testGroup;
  }

  protected static void deleteGroup(String groupname) {
    ldapCrud.deleteGroup(groupname);
    currentLdapGroups.remove(groupname);
  }

  protected static void addUserToGroup(String userName, String groupName) {
    // Membership is not recorded locally; it only affects which users MDS lists in GROUPS search
    // mode.
    ldapCrud.addUserToGroup(userName, groupName);
  }

  protected static void removeUserFromGroup(String userName, String groupName) {
    ldapCrud.removeUserFromGroup(userName, groupName);
  }

  /**
   * Expected users are the tracked names plus both base users, prefixed "User:" and sorted. For
   * example, tracked ["testUser-b"] gives ["User:cross_cluster_user_admin", "User:kafka",
   * "User:testUser-b"].
   */
  protected static List<String> getExpectedListOfAllUsers() {
    List<String> listCopy = new LinkedList<>(currentLdapUsers);
    listCopy.add(BROKER_USER);
    listCopy.add(USER_ADMIN);
    return listCopy.stream()
        .map(user -> "User:" + user)
        .sorted()
        .collect(Collectors.toList());
  }

  protected static List<String> getExpectedListOfAllGroups() {
    return currentLdapGroups.stream()
        .map(group -> "Group:" + group)
        .sorted()
        .collect(Collectors.toList());
  }

  protected static List<String> getUserListReturnedByMds() throws Exception {
    Response<List<String>> response =
        userAdminClient.getUserGroupList(KAFKA_CLUSTER, "user").execute();
    // Inside an untilAsserted wait, a non-200 here fails only that attempt and is retried.
    Assert.assertEquals(200, response.code());
    return response.body();
  }

  protected static List<String> getGroupListReturnedByMds() throws Exception {
    Response<List<String>> response =
        userAdminClient.getUserGroupList(KAFKA_CLUSTER, "group").execute();
    Assert.assertEquals(200, response.code());
    return response.body();
  }

  protected static List<String> getUserAndGroupReturnedByMds() throws Exception {
    Response<List<String>> response =
        userAdminClient.getUserGroupList(KAFKA_CLUSTER, null).execute();
    Assert.assertEquals(200, response.code());
    return response.body();
  }

  private static void cleanupUsersGroups() throws Exception {
    // Delete everything created so far, then wait only for the last entry to vanish from MDS

    if (!currentLdapUsers.isEmpty()) {
      String lastUser = currentLdapUsers.get(currentLdapUsers.size() - 1);

      for (String user : currentLdapUsers) {
        ldapCrud.deleteUser(user);
      }
      // The list is replaced only after every delete returns, so if a delete throws, the names
      // stay recorded for the next cleanup call.
      currentLdapUsers = new LinkedList<>();
      waitAndCheckForUserToDisappear(lastUser);
    }

    if (!currentLdapGroups.isEmpty()) {
      String lastGroup = currentLdapGroups.get(currentLdapGroups.size() - 1);

      for (String group : currentLdapGroups) {
        ldapCrud.deleteGroup(group);
      }
      currentLdapGroups = new LinkedList<>();
      waitAndCheckForGroupToDisappear(lastGroup);
    }
  }

  /**
   * The user's name doubles as password; a 200 from getRoleNames within 25 s shows MDS can
   * authenticate the newly created LDAP user.
   */
  private static RbacRestApi getApiClientForNewUser(String user) {
    RbacRestApi userClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, user, user);

    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(25000, TimeUnit.MILLISECONDS)
        .untilAsserted(() ->
            Assert.assertEquals("New user didn't propagate to MDS in time.",
                200L, userClient.getRoleNames().execute().code())
        );

    return userClient;
  }

  ///////////////////////////////////////////////////////////////////////////////
  //            Synchronous wrappers for eventually-consistent MDS data

  protected static void waitAndCheckForGroupToAppear(String groupName) {
    // The first check waits one refresh interval, then repeats every interval until the group
    // shows up or the 5 s limit is reached.
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(
            getGroupListReturnedByMds().contains("Group:" + groupName)));
  }

  protected static void waitAndCheckForUserToAppear(String userName) {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(
            getUserListReturnedByMds().contains("User:" + userName)));
  }

  /**
   * Passes once the group name is absent from the MDS group list.
   */
  protected static void waitAndCheckForGroupToDisappear(String groupName) {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertFalse(
            getGroupListReturnedByMds().contains("Group:" + groupName)));
  }

  protected static void waitAndCheckForUserToDisappear(String userName) {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertFalse(
            getUserListReturnedByMds().contains("User:" + userName)));
  }

  /**
   * Passes only once MDS returns no groups at all.
   */
  protected static void waitAndCheckForGroupListToBeEmpty() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(getGroupListReturnedByMds().isEmpty()));
  }

  protected static void waitAndCheckForUserListToBeEmpty() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertTrue(getUserListReturnedByMds().isEmpty()));
  }

  protected static void waitAndCheckForMdsGroupsToMatchLocalGroups() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertEquals(
            getExpectedListOfAllGroups(), getGroupListReturnedByMds()));
  }

  protected static void waitAndCheckForMdsUsersToMatchLocalUsers() {
    Awaitility.with()
        .pollDelay(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .and()
        .pollInterval(LDAP_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .await()
        .atMost(LDAP_MAX_PROPAGATION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .untilAsserted(() -> Assert.assertEquals(
            getExpectedListOfAllUsers(), getUserListReturnedByMds()));
  }

  /**
   * Users and groups are each awaited first; the combined list is then checked once without
   * polling.
   */
  protected static void waitAndCheckForMdsDataToMatchLocalData() throws Exception {
    waitAndCheckForMdsUsersToMatchLocalUsers();
    waitAndCheckForMdsGroupsToMatchLocalGroups();

    // The combined list holds groups first, then users
    List<String> expectedList = Stream
        .concat(getExpectedListOfAllGroups().stream(), getExpectedListOfAllUsers().stream())
        .collect(Collectors.toList());
    Assert.assertEquals(expectedList, getUserAndGroupReturnedByMds());
  }

  ///////////////////////////////////////////////////////////////////////////////
  //                      Low-level data setup helpers
  ///////////////////////////////////////////////////////////////////////////////

  private static void assignClusterRoleToUser(Scope targetScope,
                                              String testUser, String clusterRole)
      throws IOException {
    // 204 is the expected success code; since the call runs as the user admin, it also confirms
    // that account can grant roles on targetScope.
    int responseCode =
        userAdminClient.addClusterRoleForPrincipal("User:" + testUser, clusterRole, targetScope)
            .execute().code();
    Assert.assertEquals(204, responseCode);
  }

  private static void assignClusterRoleToGroup(Scope targetScope,
                                              String testGroup, String clusterRole)
      throws IOException {
    int responseCode =
        userAdminClient.addClusterRoleForPrincipal("Group:" + testGroup, clusterRole, targetScope)
            .execute().code();
    Assert.assertEquals(204, responseCode);
  }

  private static void assignResourceRoleToUser(
      Scope assignedScope, String testUser,
      String resourceRole, List<ResourcePattern> resourcePatterns)
      throws IOException {
    // ResourcesRequest carries the scope and the patterns the role is bound to.
    int responseCode =
        userAdminClient.addRoleResourcesForPrincipal(
            "User:" + testUser, resourceRole,
            new ResourcesRequest(assignedScope, resourcePatterns))
            .execute().code();
    Assert.assertEquals(204, responseCode);
  }

  private static void assignResourceRoleToGroup(
      Scope assignedScope, String testGroup,
      String resourceRole, List<ResourcePattern> resourcePatterns)
      throws IOException {
    int responseCode =
        userAdminClient.addRoleResourcesForPrincipal(
            "Group:" + testGroup, resourceRole,
            new ResourcesRequest(assignedScope, resourcePatterns))
            .execute().code();
    Assert.assertEquals(204, responseCode);
  }
}
