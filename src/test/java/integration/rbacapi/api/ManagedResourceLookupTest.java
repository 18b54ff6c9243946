/*
 * Integration tests for the managed-role-bindings lookup: a class-wide LDAP server and RBAC
 * clusters start once, each test creates a fresh user and Kafka scope, and bindings are seeded
 * over REST by the broker-user client. The test user then queries its own managed bindings in that
 * scope, and the returned cluster and resource bindings are checked per principal. Each binding's
 * boolean flag is compared with the alter access the test expects. All tests share the static
 * clients, so setUp must have finished before any test runs, and the seeding helpers fail a test
 * at once on any status other than 204.
 */
package integration.rbacapi.api;

import com.google.common.collect.ImmutableMap;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Response;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.ScopeBuilder;

import static java.util.Arrays.asList;
import static org.awaitility.Awaitility.given;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utils.TestStabilityUtil.getUniqueInteger;

@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class ManagedResourceLookupTest {

    /**
     * Name of the LDAP user that seeds every binding; justLDAP receives it at cluster setup, and
     * it doubles as the password for brokerUserClient.
     */
    private static final String BROKER_USER = "kafka";
    /**
     * Second principal shared by all tests, given UserAdmin or DeveloperRead bindings so the tests
     * can check which of another user's bindings the test user sees.
     */
    private static final KafkaPrincipal USER_ADMIN = userPrincipal("cross_cluster_user_admin");
    /**
     * Static fields below are assigned once in setUp and read by every test and helper; they are
     * null until setUp runs.
     */
    private static RbacClusters rbacClusters;
    private static LdapServer ldapServer;
    private static LdapCrud ldapCrud;
    private static RbacRestApi brokerUserClient;
    /**
     * Scope on a cluster named kafka1, used only by the resource-type test. The test user's
     * UserAdmin binding there lies outside the per-test scope being queried.
     */
    private static Scope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();

    /**
     * Builds a principal of type "User"; its toString form is what the seeding helpers send as the
     * principal path value.
     */
    private static KafkaPrincipal userPrincipal(String username) {
        return new KafkaPrincipal("User", username);
    }

    /**
     * Gives a client that logs in as the given principal. The principal must first have been
     * created through ldapCrud for its requests to authenticate.
     */
    private static RbacRestApi buildRestApi(KafkaPrincipal principal) {
        //using principal username as password
        return RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
                principal.getName(), principal.getName());
    }

    /**
     * Runs once before all tests; ordering matters because the LDAP users must exist before the
     * clusters and clients use them.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // Starts LDAP with no users, so the only accounts are the ones created below and by each
        // test.
        ldapServer = LdapServer.defaultServerNoUsers().start();
        ldapCrud = new ExampleComLdapCrud();

        // Both shared accounts are created before the clusters start. Per-test users are added
        // later through ldapCrud.createUser.
        ldapCrud.createUsers(Arrays.asList(BROKER_USER, USER_ADMIN.getName()));

        rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));

        // Same login pattern as buildRestApi: the broker user's name is both username and
        // password.
        brokerUserClient = RbacRetrofitFactory.build(
                MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
                BROKER_USER, BROKER_USER
        );

        // The REST endpoint may not accept connections right after the clusters start. The lookup
        // is polled, with ConnectException ignored, until getRoleNames succeeds or 30 seconds pass
        // and the wait fails.
        given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS)
            .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());
    }

    /**
     * Runs once after all tests and releases the class-wide resources.
     */
    @AfterClass
    public static void teardownClass() {
        ldapServer.stop();

        try {
            // rbacClusters stays null if setUp failed before creating it, and the check keeps
            // teardown from throwing NullPointerException in that case.
            if (rbacClusters != null) {
                rbacClusters.shutdown();
            }
        } finally {
            // In finally, so security configs are cleared and the thread-leak check still runs
            // when cluster shutdown throws.
            SecurityTestUtils.clearSecurityConfigs();
            KafkaTestUtils.verifyThreadCleanup();
        }
    }

    /**
     * Each row is a cluster role given to the test user and the flag expected on every returned
     * cluster binding.
     */
    @DataProvider
    public static Object[][] clusterRolesWithDescribeAccessListManagedClusterBindings() {
        // SystemAdmin and UserAdmin rows expect true and SecurityAdmin expects false; all three
        // roles still see the bindings.
        return new Object[][]{
                {"SystemAdmin", true},
                {"UserAdmin", true},
                {"SecurityAdmin", false},
        };
    }

    /**
     * Both the test user and USER_ADMIN hold cluster roles in the new scope, so two principals
     * come back. The flag on USER_ADMIN's UserAdmin binding follows the caller's role, not the
     * listed role. For example, with SecurityAdmin the caller sees UserAdmin with false.
     */
    @Test
    @UseDataProvider("clusterRolesWithDescribeAccessListManagedClusterBindings")
    public void test_clusterRolesWithDescribeAccessListManagedClusterBindings(
            String role, boolean canAlterAccess) throws IOException {
        // The unique suffix on user and scope names keeps bindings made by other tests in the
        // shared clusters out of this test's expected results.
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());
        // Bindings are seeded through brokerUserClient, so the test user's own role plays no part
        // in whether seeding succeeds.
        assignUserClusterRole(testScope, USER_ADMIN, "UserAdmin");
        assignUserClusterRole(testScope, testUserPrincipal, role);

        // The query is made as the test user, so the result reflects what that user's role lets it
        // see. The null argument applies no resource-type filter.
        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> result = response.body()
                .getClusterRoleBindings();

        // One entry for USER_ADMIN and one for the test user, each with exactly one cluster
        // binding.
        assertEquals(2, result.size());
        List<ManagedRoleBindings.ManagedClusterBinding> userAdminRoles = result.get(USER_ADMIN);
        assertEquals(1, userAdminRoles.size());
        assertEquals(new ManagedRoleBindings.ManagedClusterBinding("UserAdmin", canAlterAccess),
                userAdminRoles.get(0));

        List<ManagedRoleBindings.ManagedClusterBinding> testUserRoles = result.get(testUserPrincipal);
        assertEquals(1, testUserRoles.size());
        assertEquals(new ManagedRoleBindings.ManagedClusterBinding(role, canAlterAccess),
                testUserRoles.get(0));
    }


    /**
     * Cluster roles for which the query still answers 200 but with an empty cluster-binding map,
     * not even the caller's own binding.
     */
    @DataProvider
    public static Object[][] clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding() {
        return new Object[][]{
                {"ClusterAdmin"},
                {"Operator"},
        };
    }

    /**
     * Same setup as the describe-access test, but the expected result is no cluster bindings at
     * all, not an error status.
     */
    @Test
    @UseDataProvider("clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding")
    public void test_clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding(
            String role) throws IOException {
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());
        assignUserClusterRole(testScope, USER_ADMIN, "UserAdmin");
        assignUserClusterRole(testScope, testUserPrincipal, role);

        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());

        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> result = response.body()
                .getClusterRoleBindings();

        // Zero means even the caller's own ClusterAdmin or Operator binding is left out of the
        // map.
        assertEquals(0, result.size());
    }


    /**
     * ResourceOwner on a Cluster-type resource pattern is not treated as a cluster role.
     * USER_ADMIN's UserAdmin cluster binding in the same scope is therefore not listed.
     */
    @Test
    public void test_resourceOwnerRoleOnClusterTypeShouldNotListClusterRoleBindings()
            throws IOException {
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());
        assignUserClusterRole(testScope, USER_ADMIN, "UserAdmin");
        // A literal pattern on the resource named kafka-cluster, given as a resource role, not
        // through addClusterRoleForPrincipal.
        assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner", asList(
                new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
        ));

        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> result = response.body()
                .getClusterRoleBindings();

        assertEquals(0, result.size());
    }

    /**
     * Ownership of the Cluster-type resource lists only that ownership binding. Topic bindings of
     * the test user (t1, t2) and of USER_ADMIN (t3, t4) are all absent from the resource map.
     */
    @Test
    public void test_resourceOwnerRoleOnClusterTypeListShouldNotManagedOtherResourceBindings()
            throws IOException {
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());
        ResourcePattern kafkaCluster =
                new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);
        assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner",
                Collections.singletonList(
                        kafkaCluster
                ));
        assignUserResourceRole(testScope, testUserPrincipal, "DeveloperRead", asList(
                new ResourcePattern("Topic", "t2", PatternType.LITERAL),
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
        ));
        assignUserResourceRole(testScope, USER_ADMIN, "DeveloperRead", asList(
                new ResourcePattern("Topic", "t4", PatternType.LITERAL),
                new ResourcePattern("Topic", "t3", PatternType.LITERAL)
        ));

        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());

        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result = response.body()
                .getResourceRoleBindings();

        // One principal with one binding: the ResourceOwner binding on kafka-cluster, flagged
        // true. The test user's own DeveloperRead bindings are not counted.
        assertEquals(1, result.size());
        assertEquals(1, result.get(testUserPrincipal).size());
        assertEquals(new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner",
                kafkaCluster, true),
                result.get(testUserPrincipal).get(0));
    }

    /**
     * Owning literal topic t1 exposes other principals' bindings on exactly t1. USER_ADMIN's
     * bindings on t2 and t3 are expected to be filtered out.
     */
    @Test
    public void test_resourceOwnerRoleOnLiteralTopicListOtherUsersBindingsOnThatTopic()
            throws IOException {
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());

        Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings =
                ImmutableMap.of(
                        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
                                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
                        )),
                        USER_ADMIN, ImmutableMap.of("DeveloperRead", asList(
                                new ResourcePattern("Topic", "t1", PatternType.LITERAL),
                                new ResourcePattern("Topic", "t2", PatternType.LITERAL),
                                new ResourcePattern("Topic", "t3", PatternType.LITERAL)
                        ))
                );

        // Seeds one request per principal and role, so each inner list goes out in a single
        // addRoleResourcesForPrincipal call.
        for (KafkaPrincipal principal : addRoleBindings.keySet()) {
            for (String role : addRoleBindings.get(principal).keySet()) {
                List<ResourcePattern> resources = addRoleBindings.get(principal).get(role);
                assignUserResourceRole(testScope, principal, role, resources);
            }
        }

        // For USER_ADMIN only the t1 binding is expected, out of t1, t2 and t3, because only t1
        // matches the owned pattern.
        Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults =
                ImmutableMap.of(
                        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
                                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
                        )),
                        USER_ADMIN, ImmutableMap.of("DeveloperRead", asList(
                                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
                        ))
                );

        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result = response.body()
                .getResourceRoleBindings();

        // Exactly two principals are expected. A missing principal would also make result.get
        // return null below, and containsAll would then throw.
        assertEquals(expectedResults.keySet().size(), result.size());

        for (KafkaPrincipal principal : expectedResults.keySet()) {
            Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
            // Expected bindings are rebuilt from the map, one per role and pattern, all flagged
            // true because the caller owns the matching resource.
            List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
            for (String role : rolesAndResources.keySet()) {
                rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources
                        .add(new ManagedRoleBindings.ManagedResourceBinding(role, resource, true)));
            }
            // containsAll checks only that each expected binding is present, so the order of
            // bindings in the response does not matter.
            assertTrue(String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources, result.get(principal)),
                    result.get(principal).containsAll(expectedRolesAndResources));
        }
    }


    /**
     * A PREFIXED ownership of "stream" covers topics whose names start with that prefix.
     * USER_ADMIN's stream1 and stream2 bindings match, but its ResourceOwner on s1 does not.
     */
    @Test
    public void test_resourceOwnerRoleOnPrefixedTopicListOtherUsersBindingsOnThosePrefixedTopics()
            throws IOException {
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());

        // USER_ADMIN gets three roles in one inner map, so the seeding loop below sends three
        // separate requests for that principal.
        Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings =
                ImmutableMap.of(
                        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
                                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
                        )),
                        USER_ADMIN, ImmutableMap.of("DeveloperRead", asList(
                                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
                        ),
                                "DeveloperWrite", asList(
                                        new ResourcePattern("Topic", "stream2", PatternType.LITERAL)
                                ),
                                "ResourceOwner", asList(
                                        new ResourcePattern("Topic", "s1", PatternType.LITERAL)
                                ))
                );

        for (KafkaPrincipal principal : addRoleBindings.keySet()) {
            for (String role : addRoleBindings.get(principal).keySet()) {
                List<ResourcePattern> resources = addRoleBindings.get(principal).get(role);
                assignUserResourceRole(testScope, principal, role, resources);
            }
        }

        // The s1 binding is left out of USER_ADMIN's expected roles: "s1" does not start with
        // "stream", so ownership of the prefix does not reach it.
        Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults =
                ImmutableMap.of(
                        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
                                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
                        )),
                        USER_ADMIN, ImmutableMap.of("DeveloperRead", asList(
                                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
                        ),
                                "DeveloperWrite", asList(
                                        new ResourcePattern("Topic", "stream2", PatternType.LITERAL)
                                ))
                );

        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result = response.body()
                .getResourceRoleBindings();

        // Two principals: the owner itself, listed with its PREFIXED pattern, and USER_ADMIN.
        assertEquals(expectedResults.keySet().size(), result.size());

        for (KafkaPrincipal principal : expectedResults.keySet()) {
            Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
            List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
            for (String role : rolesAndResources.keySet()) {
                // Every expected binding is flagged true because each falls under the caller's
                // prefixed ownership.
                rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources
                        .add(new ManagedRoleBindings.ManagedResourceBinding(role, resource, true)));
            }
            assertTrue(String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources, result.get(principal)),
                    result.get(principal).containsAll(expectedRolesAndResources));
        }
    }

    /**
     * A single caller holds three bindings with different alter access: SecurityAdmin on the
     * cluster gives false, DeveloperRead on t1 gives false, and ResourceOwner on t2 gives true.
     */
    @Test
    public void test_listRoleBindingsThatIncludeDifferentAlterAccess()
            throws IOException {
        KafkaPrincipal testUserPrincipal =
                userPrincipal("testUserPrincipal-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());
        ResourcePattern t1 = new ResourcePattern("Topic", "t1", PatternType.LITERAL);
        ResourcePattern t2 = new ResourcePattern("Topic", "t2", PatternType.LITERAL);
        // No USER_ADMIN bindings are seeded here, so both maps are expected to hold only the test
        // user.
        assignUserClusterRole(testScope, testUserPrincipal, "SecurityAdmin");
        assignUserResourceRole(testScope, testUserPrincipal, "DeveloperRead", asList(t1));
        assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner", asList(t2));


        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, null, testScope).execute();

        assertEquals(200L, response.code());
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> clusterRoleBindings =
                response.body().getClusterRoleBindings();
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> resourceRoleBindings =
                response.body().getResourceRoleBindings();

        assertEquals(1, clusterRoleBindings.keySet().size());
        assertEquals(1, clusterRoleBindings.get(testUserPrincipal).size());
        assertEquals(new ManagedRoleBindings.ManagedClusterBinding("SecurityAdmin", false),
                clusterRoleBindings.get(testUserPrincipal).get(0));

        assertEquals(1, resourceRoleBindings.keySet().size());
        // Two resource bindings, one per role. t1 appears even though the caller does not own it,
        // and its flag is false.
        assertEquals(2, resourceRoleBindings.get(testUserPrincipal).size());
        // Indexed by role so assertions do not depend on response order. toMap throws on a
        // duplicate key, so two bindings with the same role would fail here.
        Map<String, ManagedRoleBindings.ManagedResourceBinding> resourceBindingsByRole =
                resourceRoleBindings.get(testUserPrincipal).stream().collect(Collectors.toMap(
                    bindings -> bindings.getRole(),
                    bindings -> bindings));

        assertEquals(new ManagedRoleBindings.ManagedResourceBinding("DeveloperRead", t1, false),
                resourceBindingsByRole.get("DeveloperRead"));
        assertEquals(new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner", t2, true),
                resourceBindingsByRole.get("ResourceOwner"));
    }

    /**
     * The "Topic" filter passed to the query drops Group bindings. The UserAdmin role on
     * KAFKA_CLUSTER lies outside the queried scope, so no cluster bindings are returned.
     */
    @Test
    public void test_listManagedResourceRoleBindingsWithResourceType()
            throws IOException {
        KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + getUniqueInteger());
        Scope testScope = ScopeBuilder.withKafka("kafka-" + getUniqueInteger()).build();
        ldapCrud.createUser(testUserPrincipal.getName());
        // Assigned in KAFKA_CLUSTER, not testScope, so this binding never shows in the testScope
        // query. Since KAFKA_CLUSTER is a fixed scope, the binding is added again by each run of
        // this test.
        assignUserClusterRole(KAFKA_CLUSTER, testUserPrincipal, "UserAdmin");

        // The test user owns Topic prefix "stream" and Group prefix "group". USER_ADMIN has a
        // Topic binding on stream1 and a Group binding on group1.
        Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings =
                ImmutableMap.of(
                        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
                                new ResourcePattern("Topic", "stream", PatternType.PREFIXED),
                                new ResourcePattern("Group", "group", PatternType.PREFIXED)
                        )),
                        USER_ADMIN, ImmutableMap.of("DeveloperRead", asList(
                                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
                        ),
                                "DeveloperWrite", asList(
                                new ResourcePattern("Group", "group1", PatternType.LITERAL)
                        ))
                );

        for (KafkaPrincipal principal : addRoleBindings.keySet()) {
            for (String role : addRoleBindings.get(principal).keySet()) {
                List<ResourcePattern> resources = addRoleBindings.get(principal).get(role);
                assignUserResourceRole(testScope, principal, role, resources);
            }
        }

        // Only Topic bindings remain: the test user's Topic prefix and USER_ADMIN's stream1 read.
        // Both Group bindings are expected to be filtered out.
        Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults =
                ImmutableMap.of(
                        testUserPrincipal, ImmutableMap.of("ResourceOwner", asList(
                                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
                        )),
                        USER_ADMIN, ImmutableMap.of("DeveloperRead", asList(
                                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
                        ))
                );

        RbacRestApi testUserClient = buildRestApi(testUserPrincipal);
        // The second argument restricts the response to one resource type; the other tests pass
        // null for no filter.
        Response<ManagedRoleBindings> response = testUserClient.getManagedResourcesForPrincipal(
                testUserPrincipal, "Topic", testScope).execute();

        assertEquals(200L, response.code());
        // An empty cluster map confirms the UserAdmin binding is invisible from this scope or
        // under the resource-type filter.
        assertTrue(response.body().getClusterRoleBindings().isEmpty());
        Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result = response.body()
                .getResourceRoleBindings();

        assertEquals(expectedResults.keySet().size(), result.size());

        for (KafkaPrincipal principal : expectedResults.keySet()) {
            Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
            List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
            for (String role : rolesAndResources.keySet()) {
                rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources
                        .add(new ManagedRoleBindings.ManagedResourceBinding(role, resource, true)));
            }
            assertTrue(String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources, result.get(principal)),
                    result.get(principal).containsAll(expectedRolesAndResources));
        }
    }




    /**
     * Grants a cluster role in the given scope through the broker-user client. Asserting 204 makes
     * seeding failures stop the test here rather than show up later as wrong lookup results.
     */
    private void assignUserClusterRole(Scope targetScope, KafkaPrincipal principal,
                                       String clusterRole) throws IOException {
        int responseCode = brokerUserClient.addClusterRoleForPrincipal(
                principal.toString(), clusterRole, targetScope).execute().code();
        assertEquals(204L, responseCode);
    }

    /**
     * Grants a resource role on a list of patterns in one request, with scope and patterns wrapped
     * in a ResourcesRequest. It also requires 204.
     */
    private void assignUserResourceRole(Scope assignedScope, KafkaPrincipal principal,
                                        String resourceRole, List<ResourcePattern> resourcePatterns)
            throws IOException {
        // principal.toString() yields the "User:name" form, which is passed as the principal value
        // in the request.
        int responseCode = brokerUserClient.addRoleResourcesForPrincipal(
                principal.toString(), resourceRole, new ResourcesRequest(assignedScope,
                        resourcePatterns)).execute().code();
        assertEquals(204L, responseCode);
    }
}
