package integration.rbacapi.api;

import static java.lang.String.format;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utils.MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Call;
import retrofit2.Response;

import utils.KafkaConfigSetupHelper;

/**
 * LDAP users, groups and role bindings are set up once for the class. Every data provider's
 * expectations follow from setupUsersAndGroups.
 */
@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class LookupTest {

  public static final String GROUP_TYPE = "Group";

  public static final String USER_ADMINISTRATOR = "administrator";
  public static final String GROUP_ADMINS = "admins";

  public static final String USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";
  public static final String GROUP_INVESTING_DEVS = "investing_devs";
  public static final String USER_INVESTING_DEVELOPER = "investing_developer";
  public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
  public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";

  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";

  public static final String USER_SPECIAL_DEVELOPER = "special_developer";

  public static final String USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";

  private static final String BROKER_USER = "kafka";

  private static final LdapCrud ldapCrud = new ExampleComLdapCrud();
  /**
   * All external scopes share the Kafka id kafka1, which differs from the MDS cluster id. The
   * ksql, connect and schema-registry scopes each add one nested cluster under it.
   */
  private static final Scope EXTERNAL_KAFKA_CLUSTER_SCOPE = newScope("kafka1").build();
  private static final Scope EXTERNAL_KSQL_CLUSTER_SCOPE = newScope("kafka1")
      .withCluster("ksql-cluster", "ksql1").build();
  private static final Scope EXTERNAL_CONNECT_CLUSTER_SCOPE = newScope("kafka1")
      .withCluster("connect-cluster", "connect1").build();
  private static final Scope EXTERNAL_SR_CLUSTER_SCOPE = newScope("kafka1")
      .withCluster("schema-registry-cluster", "sr1").build();

  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;
  private static Scope kafkaClusterScope;
  private static RbacRestApi userAdminRbacRestApi;

  @BeforeClass
  public static void setupClass() throws Exception {

    // The server starts with no users; setupUsersAndGroups creates them.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));
    // RBAC server metadata id
    String clusterId = rbacClusters.kafkaClusterId();
    kafkaClusterScope = Scope.kafkaClusterScope(clusterId);

    // Set up the users/groups in LDAP and their role bindings.
    userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);

    // Waits up to 30 seconds, ignoring connection refusals, until the REST server answers a
    // role-names call, so tests do not run before it is up.
    Awaitility.given()
              .ignoreException(ConnectException.class)
              .await()
              .atMost(30, TimeUnit.SECONDS)
              .until(() -> userAdminRbacRestApi.getRoleNames().execute().isSuccessful());
  }


  @AfterClass
  public static void teardownClass() {
    // Set-up may fail before the server is started, so the server can be null here.
    if (ldapServer != null) {
      ldapServer.stop();
    }
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  private static String groupPrincipalName(String groupName) {
    return new KafkaPrincipal(GROUP_TYPE, groupName).toString();
  }

  private static Scope.Builder newScope(String kafkaId) {
    return new Scope.Builder().withKafkaCluster(kafkaId);
  }

  /**
   * LDAP users and groups are created before group membership is filled in. The client returned
   * acts as USER_ADMINISTRATOR.
   */
  public static RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {

    // USER/GROUP SETUP.
    List<String> usernames = Arrays.asList(
            USER_ADMINISTRATOR,   // directly assigned admin
            USER_ADMINISTRATOR_IN_GROUP,  // the only user in admins
            USER_INVESTING_DEVELOPER,
            USER_PAYROLL_DEVELOPER,
            USER_INVESTING_PAYROLL_DEVELOPER, // this guy gets both prefixed -resources
            USER_SPECIAL_DEVELOPER,    // this guy's individual user role assignment gives additional resource assignments.
            USER_INVESTING_SPECIAL_DEVELOPER
    );
    ldapCrud.createUsers(usernames);
    List<String> groupNames = Arrays.asList(
            GROUP_ADMINS,
            GROUP_INVESTING_DEVS,
            GROUP_PAYROLL_DEVS);
    ldapCrud.createGroups(groupNames);

    // Populate the groups
    ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);

    ldapCrud.groupUsers(GROUP_INVESTING_DEVS,
        USER_INVESTING_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER);

    ldapCrud.groupUsers(GROUP_PAYROLL_DEVS,
        USER_PAYROLL_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER);


    Scope kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());
    // Make the administrator a UserAdmin on the MDS cluster and on every external cluster scope
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_ADMINISTRATOR, "UserAdmin", kafkaScope, Collections.emptySet());
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KSQL_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_CONNECT_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, Collections.emptySet());

    // REST client acting as the administrator USER_ADMINISTRATOR
    RbacRestApi rbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_ADMINISTRATOR, USER_ADMINISTRATOR);

    // Make the administrator an resource owner of all topics
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_ADMINISTRATOR, "ResourceOwner", kafkaScope,
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));

    // All administrators are resource owners of all topics
    rbacClusters.assignRole(GROUP_TYPE, GROUP_ADMINS, "ResourceOwner", kafkaScope,
        Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));

    // Developers that are in the investing group are DeveloperRead to all investing topics
    rbacClusters.assignRole(GROUP_TYPE, GROUP_INVESTING_DEVS, "DeveloperRead", kafkaScope,
        Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));

    // Developers in the investing group are DeveloperRead on the ksql cluster.
    rbacClusters.assignRole(GROUP_TYPE, GROUP_INVESTING_DEVS, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));

    // Developers that are in the payroll group are DeveloperRead to all payroll topics
    rbacClusters.assignRole(GROUP_TYPE, GROUP_PAYROLL_DEVS, "DeveloperRead", kafkaScope,
        Collections.singleton(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));

    // Developers in the payroll group should be given DeveloperRead for seeing payroll connectors.
    rbacClusters.assignRole(GROUP_TYPE, GROUP_PAYROLL_DEVS, "DeveloperRead", EXTERNAL_CONNECT_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Connector", "*", PatternType.LITERAL)));

    // Special Developers are given DeveloperRead to an arbitrary set of topics
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_SPECIAL_DEVELOPER, "DeveloperRead", kafkaScope,
        Stream.of("billing-invoices", "payroll-texas", "investing-stocks", "investing-bonds").map(t -> new ResourcePattern("Topic", t, PatternType.LITERAL)).collect(Collectors.toSet()));

    // Special Developers should be given access to viewing schemas in the cluster
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE,
        Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));

    // INVESTING Special Developers are given DeveloperRead to a single topic
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", kafkaScope,
            Stream.of(new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL)).collect(Collectors.toSet()));

    // INVESTING Special Developers should be able to see the ksql cluster and all subjects
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE,
            Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
    rbacClusters.assignRole(KafkaPrincipal.USER_TYPE, USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE,
            Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));

    return rbacRestApi;
  }

  /**
   * The response is compared as a set, so order and repeated names in the list are ignored.
   */
  private void verifyLookupReturnedPrincipalNames(
      Call<List<String>> theCall, Set<String> expectedPrincipals
  ) throws Exception {
    Response<List<String>> response = theCall.execute();
    assertEquals(200, response.code());
    List<String> results = response.body();
    Set<String> resultSet = new HashSet<>(results);
    assertEquals(expectedPrincipals, resultSet);
  }


  // For DeveloperWrite, given the above descriptions, it should return an empty set.
  @DataProvider
  public static Object[][] noResourceLookups() {
    // Group bindings are not expanded to members: payroll_devs and investing_devs appear as group
    // principals, not as their users.
    return new Object[][] {
        // Only administrator is UserAdmin.
        {"UserAdmin", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR))},
        // No user is assigned a topicless developerwrite above.
        {"DeveloperWrite", Utils.mkSet()},

        // See the above initializations; special_developer and investing_special_developer are individually assigned,
        // and the payroll_devs and investing_devs groups are assigned as groups.
        {"DeveloperRead", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS))},
    };
  }

  @Test
  @UseDataProvider("noResourceLookups")
  public void test_noResourceLookups(String roleName, Set<String> expectedPrincipals) throws Exception {
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRole(roleName, kafkaClusterScope),
        expectedPrincipals
    );
  }




  // Lookups of the principals holding a role on a specific topic.
  @DataProvider
  public static Object[][] topicLookups() {
    // Prefix matching needs the whole prefix. "investing-gold" and "investing-" both start with
    // "investing-", but "investing" is one character short. The literal "*" owner bindings cover
    // billing-paid, yet nobody holds DeveloperRead on it.
    return new Object[][]{
        // These are expectations about principal names that should be expected to have some permission on a given resource name.
        // The expected assignments at the beginning of the class are used for these assertions.

        // Both USER_SPECIAL_DEVELOPER and USER_INVESTING_SPECIAL_DEVELOPER are directly assigned "billing-invoices".
        {"DeveloperRead", "billing-invoices", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        {"DeveloperRead", "investing-gold", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing-stocks", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing-", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing", Utils.mkSet()},

        // All administrators are ResourceOwner of all topics, plus the individual administrator.
        {"ResourceOwner", "billing-paid", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR), groupPrincipalName(GROUP_ADMINS))},
        {"DeveloperRead", "billing-paid", Utils.mkSet()},
    };
  }



  @Test
  @UseDataProvider("topicLookups")
  public void test_topicLookups(String roleName, String topicName, Set<String> expectedPrincipals) throws Exception {
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName, kafkaClusterScope),
        expectedPrincipals
    );
  }



  // getResourcesForPrincipal returns values where each key is "User:" or "Group:" followed by the
  // roles and resources of that principal. In this way, a fully resolved view of the resources that a principal has
  // can be determined.
  @DataProvider
  public static Object[][] resourcesForPrincipal() {
    // Leaves count only bindings in the MDS Kafka scope. For example, investing_special_developer
    // has 1 direct topic plus 1 prefix from investing_devs, giving 2; its ksql and schema-registry
    // bindings are not counted.
    return new Object[][]{

        // A principal whose role assignments come only through its two groups.
        {
            USER_INVESTING_PAYROLL_DEVELOPER,
            Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS)),
            2
        },
        // Test that a principal who receives schema-registry and kafka role assignments resolves to the user principal.
        {
            USER_SPECIAL_DEVELOPER,
            Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)),
            // One role with four topic resources.
            4
        },
        // A principal with both a direct assignment and a group assignment resolves to the user and the group.
        {
            USER_INVESTING_SPECIAL_DEVELOPER,
            Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)),
            2
        },

    };
  }

  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForPrincipal(String username, Set<String> expectedNames, Integer leaves) throws Exception {
    // Queried by the administrator, so any principal may be looked up.
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = userAdminRbacRestApi.getResourcesForPrincipal(userPrincipalName(username), kafkaClusterScope).execute();
    assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // Keys are principal names: the user itself and each group that carries a binding.
    assertEquals(expectedNames, results.keySet());
    // Additionally verify each of the outputted rolebindings as other calls
    for(String name : results.keySet()) {
      // Each role is re-fetched one by one. Lists are compared, so the resource order must match
      // the combined response.
      List<String> roles = userAdminRbacRestApi.getRoleNamesForPrincipal(name, kafkaClusterScope).execute().body();
      for (String role : roles) {
        List<ResourcePattern> rolebinding = userAdminRbacRestApi.getRoleResourcesForPrincipal(name, role, kafkaClusterScope).execute().body();
        assertEquals(rolebinding, results.get(name).get(role));
      }
    }


    // Check the total number of leaves against the expected. This is a simple way to check increases/decreases in the number of roles
    // assigned to a resource or in other words when added role bindings are introduced.
    assertEquals(leaves.longValue(), results.values().stream()
                                            // per principal (e.g. User:XXX, Group:YYY), the map of role names to resources
                                            .mapToInt(m -> m.values().stream()
                                                            // map further nested
                                                            .mapToInt(List::size)
                                                            // sum
                                                            .sum())
                                            .sum()); 
  }


  // Lookup of the rolebindings of a user, by the user itself, across all known clusters.
  // Every returned scope must be one of the expected ones or the MDS Kafka scope.
  @DataProvider
  public static Object[][] rolebindingsForAllKnownClusters() {
    return new Object[][]{
            // User with ksql rolebindings through its group.
            {
                USER_INVESTING_DEVELOPER,
                ImmutableMap.of(
                        EXTERNAL_KSQL_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_DEVELOPER))
                )
            },
            // User with connect rolebindings through its group.
            {
                    USER_PAYROLL_DEVELOPER,
                    ImmutableMap.of(
                            EXTERNAL_CONNECT_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_PAYROLL_DEVELOPER))
                    )
            },
            // Direct user has schemaregistry-only rolebindings.
            {
                    USER_SPECIAL_DEVELOPER,
                    ImmutableMap.of(
                            EXTERNAL_SR_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER))
                    )
            },
            // User with both ksql and schema-registry rolebindings.
            {
                    USER_INVESTING_SPECIAL_DEVELOPER,
                    ImmutableMap.of(
                            EXTERNAL_KSQL_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)),
                            EXTERNAL_SR_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))
                    )
            },
    };
  }

  @Test
  @UseDataProvider("rolebindingsForAllKnownClusters")
  public void test_rolebindingsForAllKnownClusters(String selfPrincipalName, Map<Scope, Map<Scope, Set<String>>> expectedAssignments) throws Exception {
    RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, selfPrincipalName, selfPrincipalName);
    // No cluster type is given, unlike test_rolebindingsForSpecificClusterType.
    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(selfPrincipalName), null).execute();
    assertEquals(200, response.code());
    // Only the keys of the expected map are used as scopes. For example, investing_developer
    // expects the ksql scope plus the MDS scope, 2 in all.
    Set<Scope> expectedScopes = new HashSet<>(expectedAssignments.keySet());
    // All knowable clusters should also add the Cluster (MDS-internal) KafkaScope
    expectedScopes.add(kafkaClusterScope);
    List<ScopeRoleBindingMapping> results = response.body();

    // The size check comes first because the loop below only checks membership and would pass if a
    // scope were missing.
    assertEquals(format("Expected %s scope(s) for '%s' principal, but got %s scope(s)", expectedScopes.size(), selfPrincipalName, results.size()), expectedScopes.size(), results.size());
    for(ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope scope = scopeRoleBindingMapping.scope();
      assertTrue(format("Returned %s scope not expected for '%s' principal", scope, selfPrincipalName), expectedScopes.contains(scope));

      // Role bindings are only compared for the MDS Kafka scope instance.
      if (scope == kafkaClusterScope) {
        assertEquals(expectedAssignments.get(scope), scopeRoleBindingMapping.rolebindings().keySet());
      }
    }
  }


  // Lookup of the rolebindings of a user, by the user itself, restricted to one cluster type.
  @DataProvider
  public static Object[][] rolebindingsForSpecificClusterType() {
    // For KAFKA_CLUSTER the test adds the MDS scope itself. The external kafka1 scope is not
    // expected because this user holds no binding there.
    return new Object[][]{
            // KSQL_CLUSTER user should get all their ksql clusters.
            {
                    USER_INVESTING_DEVELOPER,
                    ClusterType.KSQL_CLUSTER,
                    ImmutableSet.of(EXTERNAL_KSQL_CLUSTER_SCOPE)
            },
            // Indirect CONNECT_CLUSTER user has connect clusters.
            {
                    USER_PAYROLL_DEVELOPER,
                    ClusterType.CONNECT_CLUSTER,
                    ImmutableSet.of(EXTERNAL_CONNECT_CLUSTER_SCOPE)
            },
            // SCHEMA_REGISTRY_CLUSTER user has schema-registry clusters.
            {
                    USER_SPECIAL_DEVELOPER,
                    ClusterType.SCHEMA_REGISTRY_CLUSTER,
                    ImmutableSet.of(EXTERNAL_SR_CLUSTER_SCOPE)
            },
            // KAFKA_CLUSTER lookups only return the MDS Kafka scope.
            {
                    USER_INVESTING_SPECIAL_DEVELOPER,
                    ClusterType.KAFKA_CLUSTER,
                    Collections.emptySet()
            },
    };
  }

  @Test
  @UseDataProvider("rolebindingsForSpecificClusterType")
  public void test_rolebindingsForSpecificClusterType(String selfPrincipalName, ClusterType restrictToClusterType, Set<Scope> expectedScopes) throws Exception {
    RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, selfPrincipalName, selfPrincipalName);
    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(selfPrincipalName), restrictToClusterType).execute();
    assertEquals(200, response.code());
    Set<Scope> expectations = new HashSet<>(expectedScopes);
    // Kafka cluster lookups should also include the Cluster (MDS-internal) KafkaScope.
    if (restrictToClusterType == ClusterType.KAFKA_CLUSTER) {
      expectations.add(kafkaClusterScope);
    }

    List<ScopeRoleBindingMapping> results = response.body();
    assertEquals(format("Expected %s scope(s) for '%s' principal, but got %s scope(s)", expectations.size(), selfPrincipalName, results.size()), expectations.size(), results.size());
    for (ScopeRoleBindingMapping result : results) {
      Scope scope = result.scope();
      assertTrue(format("Returned %s scope not expected for '%s' principal", scope, selfPrincipalName), expectations.contains(scope));
    }
  }



  // Lookup of the rolebindings of a user, by the user itself, on a single fully qualified cluster.
  @DataProvider
  public static Object[][] rolebindingsForFullyQualifiedCluster() {
    // A queried cluster with no bindings for the user is expected to come back as a scope built
    // with no clusters.
    return new Object[][]{
            // KSQL_CLUSTER user gets the ksql cluster scope.
            {
                    USER_INVESTING_DEVELOPER,
                    EXTERNAL_KSQL_CLUSTER_SCOPE,
                    EXTERNAL_KSQL_CLUSTER_SCOPE
            },
            // Indirect CONNECT_CLUSTER user has connect clusters.
            {
                    USER_PAYROLL_DEVELOPER,
                    EXTERNAL_CONNECT_CLUSTER_SCOPE,
                    EXTERNAL_CONNECT_CLUSTER_SCOPE
            },
            // SCHEMA_REGISTRY_CLUSTER user has schema-registry clusters.
            {
                    USER_SPECIAL_DEVELOPER,
                    EXTERNAL_SR_CLUSTER_SCOPE,
                    EXTERNAL_SR_CLUSTER_SCOPE
            },
            // A Kafka cluster on which the user has no role bindings yields an empty scope.
            {
                    USER_INVESTING_SPECIAL_DEVELOPER,
                    EXTERNAL_KAFKA_CLUSTER_SCOPE,
                    new Scope.Builder().build()
            },
    };
  }

  @Test
  @UseDataProvider("rolebindingsForFullyQualifiedCluster")
  public void test_rolebindingsForFullyQualifiedCluster(String selfPrincipalName, Scope queriedScope, Scope expectedScope) throws Exception {
    RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, selfPrincipalName, selfPrincipalName);
    Response<ScopeRoleBindingMapping> response = selfRbacRestApi.rolebindingsForFullyQualifiedCluster(userPrincipalName(selfPrincipalName), queriedScope).execute();
    assertEquals(200, response.code());
    ScopeRoleBindingMapping result = response.body();
    assertEquals(format("Returned %s scope not expected for '%s' principal", result.scope(), selfPrincipalName), expectedScope, result.scope());
  }




  /**
   * The lookup is made as the user itself, while the cross-check still goes through the
   * administrator client.
   */
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForSelf(String username, Set<String> expectedNames, Integer leaves) throws Exception {
    RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, username, username);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = selfRbacRestApi.getResourcesForPrincipal(userPrincipalName(username), kafkaClusterScope).execute();
    assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    assertEquals(expectedNames, results.keySet());
    // Additionally verify each of the outputted rolebindings as other calls
    for(String name : results.keySet()) {
      List<String> roles = userAdminRbacRestApi.getRoleNamesForPrincipal(name, kafkaClusterScope).execute().body();
      for (String role : roles) {
        List<ResourcePattern> rolebinding = userAdminRbacRestApi.getRoleResourcesForPrincipal(name, role, kafkaClusterScope).execute().body();
        assertEquals(rolebinding, results.get(name).get(role));
      }
    }


    // Check the total number of leaves against the expected. This is a simple way to check increases/decreases in the number of roles
    // assigned to a resource or in other words when added role bindings are introduced.
    assertEquals(leaves.longValue(), results.values().stream()
            // per principal (e.g. User:XXX, Group:YYY), the map of role names to resources
            .mapToInt(m -> m.values().stream()
                    // map further nested
                    .mapToInt(List::size)
                    // sum
                    .sum())
            .sum());
  }

  // Test that principal should not be able to lookup role assignments for other users.
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(String username, Set<String> expectedNames, Integer leaves) throws Exception {
    // None of the provider's users is payroll_developer, so every lookup here is of another user.
    RbacRestApi blockedRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi.getResourcesForPrincipal(userPrincipalName(username), kafkaClusterScope).execute();
    assertEquals(403, response.code());
  }

  // Test that a non-admin user cannot look up the role assignments of its own group.
  @Test
  public void test_getResourcesForGroupBlocked() throws Exception {
    RbacRestApi blockedRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    // payroll_developer belongs to payroll_devs, yet looking up that group is still forbidden.
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi.getResourcesForPrincipal(groupPrincipalName(GROUP_PAYROLL_DEVS), kafkaClusterScope).execute();
    assertEquals(403, response.code());
  }

  // Test that administrators should be able to lookup other user or groups.
  // This test is similar to the test_getResourcesForPrincipal with a specific test for groups only:
  // @see test_getResourcesForPrincipal
  @Test
  public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
    RbacRestApi adminRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    String expectedGroup = groupPrincipalName(GROUP_PAYROLL_DEVS);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = adminRbacRestApi.getResourcesForPrincipal(expectedGroup, kafkaClusterScope).execute();
    assertEquals(200, response.code());
    // The whole body must match exactly: one group key, one role, and a single prefixed pattern.
    assertEquals(ImmutableMap.of(expectedGroup,
                                 ImmutableMap.of("DeveloperRead",
                                                 ImmutableList.of(
                                                     new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)))),
                 response.body());
  }
}
