/*
 * Integration tests that start one shared Kafka and metadata-server test cluster, then drive the
 * role, resource-binding, visibility, authorize, ACL, metadata and Swagger endpoints over HTTP.
 * Control flows from the class setup, which builds the cluster, maps users to LDAP groups and
 * waits for the REST server, into each test, which creates bindings, checks them through lookup
 * and authorize calls, and removes them again. All tests share the cluster and the static REST
 * client, so each one starts by asserting its principal has no roles. Each test also cleans up its
 * own bindings so later tests see an empty state. The private helpers at the end wrap the lookup,
 * empty-role and single-result authorize checks.
 */
package integration.rbacapi.api;

import static io.confluent.kafka.test.utils.KafkaTestUtils.verifyThreadCleanup;
import static io.confluent.kafka.test.utils.SecurityTestUtils.clearSecurityConfigs;
import static io.confluent.security.authorizer.Scope.kafkaClusterScope;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static utils.MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.slf4j.bridge.SLF4JBridgeHandler;

import retrofit2.Call;

import utils.MdsJsonUtil;
import utils.ScopeBuilder;
import utils.TestStabilityUtil;

/**
 * Create a Kafka Cluster and call the Rbac Api.
 * In addition to testing the core api's, this also doubles as an integration tests for KafkaTestCluster<br>
 * These tests spin up a Test-Kafka-Cluster with Kafka and a Rbac-Api server via the
 * test kafka config {@link RbacClusters.Config}.
 * Therefore, each test is sort of an integration test for the particular component added to
 * {@link RbacClusters}
 */
@Category(IntegrationTest.class)
@RunWith(DataProviderRunner.class)
public class RbacClustersSmokeTest {
    /**
     * Kafka cluster id used to build most scopes; bindings are created and looked up under this id
     * rather than the id the metadata endpoint reports.
     */
    private static final String CLUSTER = "testCluster";
    /**
     * Broker principal name, registered as a cluster user in setUp and also listed as a super
     * user.
     */
    private static final String BROKER_USER = "kafka";
    private static final String GROUP_1 = "testGroup1";
    /**
     * Bob's group in setUp; both group tests bind roles to this group and expect Bob to inherit
     * them.
     */
    private static final String GROUP_2 = "testGroup2";


    /**
     * Kept static so the whole class shares one configuration and one running cluster.
     */
    private static RbacClusters.Config rbacConfig;
    /**
     * Null until setUp assigns it; tearDown checks for null so a failed setUp does not also throw
     * on shutdown.
     */
    private static RbacClusters rbacClusters;
    /**
     * One Retrofit client shared by every test and helper; it holds no per-test state, so tests
     * only interfere through server-side bindings.
     */
    private static RbacRestApi rbacRestApi;

    static {
        // Resetting java.util.logging and installing the bridge sends JUL output through SLF4J, so
        // server and client logs share one logging setup.
        LogManager.getLogManager().reset();
        SLF4JBridgeHandler.install();
        // Built at class load, before any cluster exists; only request execution needs the server,
        // which setUp waits for.
        rbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER);
    }

    @BeforeClass
    public static void setUp() throws Throwable {
        // The overrides turn on the metadata server HTTP listener and the OpenAPI endpoint that
        // verifySwaggerIsAvailableTest fetches, and set the schema registry URL that
        // getBrokerMetadataTest reads back.
        rbacConfig = new RbacClusters.Config()
            .users(BROKER_USER, Collections.emptyList())
            .withLdapGroups()
            .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS;User:" + BROKER_USER)
            .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "http://0.0.0.0:8090")
            .overrideMetadataBrokerConfig("confluent.metadata.server.openapi.enable", "true")
            .overrideMetadataBrokerConfig("confluent.schema.registry.url", "http://localhost:8070");

        // Holds the running clusters; the group mapping below and shutdown in tearDown both act on
        // this instance.
        rbacClusters = new RbacClusters(rbacConfig);

        // Group membership is set here, once for the class; the cascade and visibility tests
        // depend on Bob belonging to GROUP_2.
        rbacClusters.updateUserGroup("Alice", GROUP_1);
        rbacClusters.updateUserGroup("Bob", GROUP_2);

        // Polls the role-names call for up to 30 seconds, treating ConnectException as
        // not-ready-yet; if the server never answers successfully, the timeout fails setUp and no
        // test runs.
        Awaitility.given()
            .ignoreException(ConnectException.class)
            .await().atMost(30, TimeUnit.SECONDS)
            .until(() -> rbacRestApi.getRoleNames().execute().isSuccessful());
    }

    @AfterClass
    public static void tearDown() {
        // The finally block makes security config clearing and thread-leak checks run even when
        // shutdown throws.
        try {
            // Skips shutdown when setUp failed before the cluster was assigned.
            if (rbacClusters != null) {
                rbacClusters.shutdown();
            }
        } finally {
            clearSecurityConfigs();
            verifyThreadCleanup();
        }
    }

    //////////////////////////////////////////////
    // Swagger Plugin smoke tests
    //////////////////////////////////////////////

    @Test
    public void verifySwaggerIsAvailableTest() throws Throwable {
        // The Swagger UI page is only served because setUp enables
        // confluent.metadata.server.openapi.enable.
        Response res = Request.Get(DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/openapi/swagger-ui/index.html").execute();
        HttpResponse httpResponse = res.returnResponse();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();

        // Only the status is checked; page content is not inspected.
        Assert.assertEquals(200, httpStatus);
    }

    //////////////////////////////////////////////
    // MetadataApi smoke tests
    //////////////////////////////////////////////

    @Test
    public void getBrokerMetadataTest() throws Throwable {
        // Fetches the metadata cluster id through the Retrofit client so it can be compared with a
        // raw Jackson read of the same endpoint below.
        String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();
        Assert.assertNotNull(metadataClusterId);
        // The length check only rules out an empty or trivial id; no exact format is asserted.
        Assert.assertTrue(metadataClusterId.length() > 10);

        ObjectMapper objectMapper = new ObjectMapper();

        String clusterIdPath = DEFAULT_HTTP_ADVERTISED_LISTENER + "/v1/metadata/id";
        // Reads the endpoint directly with Jackson, bypassing Retrofit, so the JSON shape itself
        // is checked against the ClusterId entity.
        ClusterId clusterId = objectMapper.readValue(new URL(clusterIdPath), ClusterId.class);
        Assert.assertEquals(metadataClusterId, clusterId.id());
        // The returned scope must equal a Kafka cluster scope built from the same id.
        Assert.assertEquals(kafkaClusterScope(metadataClusterId), clusterId.scope());

        String schemaRegistryPath = DEFAULT_HTTP_ADVERTISED_LISTENER + "/v1/metadata/schemaRegistryUrls";
        // The endpoint returns a JSON array of URLs, decoded straight into a String array.
        String[] schemaRegistryUrls = objectMapper.readValue(new URL(schemaRegistryPath), String[].class);
        Assert.assertEquals(1, schemaRegistryUrls.length);
        // Must equal the confluent.schema.registry.url override set in setUp.
        Assert.assertEquals("http://localhost:8070", schemaRegistryUrls[0]);
    }

    //////////////////////////////////////////////
    // RbacApi smoke tests
    //////////////////////////////////////////////

    @Test
    public void roleNamesSmokeTest() throws Throwable {
        // Uses the explicit Call form to read both the status code and the typed body.
        Call<List<String>> call = rbacRestApi.getRoleNames();
        retrofit2.Response<List<String>> response = call.execute();
        Assert.assertEquals(200, response.code());

        List<String> roleNames = response.body();
        Assert.assertNotNull(roleNames);
        // There should be more than 3 roles.
        Assert.assertTrue(roleNames.size() > 3);
    }

    @Test
    public void getRoleSmokeTest() throws Throwable {
        // Looks up one predefined role by name; the body must map to a Role whose name matches the
        // request.
        Call<Role> call = rbacRestApi.getRole("DeveloperRead");
        retrofit2.Response<Role> response = call.execute();
        Assert.assertEquals(200, response.code());

        Role actualRole = response.body();
        Assert.assertNotNull(actualRole);
        Assert.assertEquals("DeveloperRead", actualRole.name());
    }

    /**
     * A smoke test for the rbac api.
     */
    @Test
    public void rolesSmokeTest() throws Throwable {
        // Raw Response type: only the status is asserted, the body is never decoded.
        retrofit2.Response response = rbacRestApi.getRoles().execute();
        Assert.assertNotNull(response);
        Assert.assertEquals(200, response.code());
    }

    @Test
    public void addRemoveRoleForUserTest() throws Throwable {
        // A unique suffix keeps this principal from colliding with bindings left by other tests on
        // the shared cluster.
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;

        // Precondition: a fresh principal must start with no roles at the cluster scope, otherwise
        // the single-role count below would not hold.
        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        // Add a rule
        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", kafkaClusterScope(CLUSTER)).execute().code();
        // Adding a cluster role answers 204 with no body; any other code fails here before the
        // lookup.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Reads roles back from the server to confirm the binding was stored under the same
        // principal and scope.
        List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
        Assert.assertNotNull(userRoles);
        // Exactly one role: the principal is fresh, so Operator is the only binding.
        Assert.assertEquals(1, userRoles.size());
        Assert.assertTrue(userRoles.contains("Operator"));

        // Delete the rule
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Confirms removal worked, and leaves the shared cluster with no binding for this
        // principal.
        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    }

    /**
     * Make sure a user with an unusual name still works correctly.
     */
    @Test
    public void addRemoveRoleForUserWithCrappyNameTest() throws Throwable {
        // Use characters interesting in various languages.
        String testUser = "TestUser_\\_..+/" + TestStabilityUtil.getUniqueInteger();
        // The principal carries backslash, dots, plus and slash; the add, lookup and remove must
        // all resolve the same principal for the role count and final empty check to pass.
        String testPrincipal = "User:" + testUser;

        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
        Assert.assertNotNull(userRoles);
        Assert.assertEquals(1, userRoles.size());
        Assert.assertTrue(userRoles.contains("Operator"));

        // Delete the rule
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    }

    // A role bound to a group also shows up for the users in that group
    @Test
    public void verifyGroupRolesCascaseToUser() throws Throwable {
        // The group principal that gets the role; Bob is a member through the setUp mapping.
        String testGroupPrincipal = "Group:" + GROUP_2;
        // Bob has no direct binding, so any role found for him must come through GROUP_2.
        String testUserPrincipal = "User:" + "Bob";

        // Both must be empty first; this test and verifyGroupLevelClusterVisibility bind to the
        // same group, so each relies on the other having removed its ClusterAdmin binding.
        verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
        verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);

        // Add a rule
        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        List<String> groupRoles = lookupRolesForPrincipal(testGroupPrincipal, CLUSTER);
        Assert.assertNotNull(groupRoles);
        Assert.assertEquals(1, groupRoles.size());
        Assert.assertTrue(groupRoles.contains("ClusterAdmin"));
        // The user lookup returns the group's role, showing membership is resolved when roles are
        // listed for a user.
        List<String> userRoles = lookupRolesForPrincipal(testUserPrincipal, CLUSTER);
        Assert.assertNotNull(userRoles);
        Assert.assertEquals(1, userRoles.size());
        Assert.assertTrue(userRoles.contains("ClusterAdmin"));

        // Delete the rule
        responseCode = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Removing the group binding must also remove the inherited role from Bob, checked on the
        // next line.
        verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);
        verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
    }

    @Test
    public void verifyGroupLevelClusterVisibility() throws Throwable {
        // Reuses Bob and GROUP_2, so it depends on the cascade test leaving no binding behind.
        String testGroupPrincipal = "Group:" + GROUP_2;
        String testUserPrincipal = "User:" + "Bob";
        Scope kafkaScope = kafkaClusterScope(CLUSTER);

        verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
        verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);

        // Add a cluster admin role
        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Asks about two Kafka clusters in one call with empty connect, schema registry and ksql
        // lists; only CLUSTER has a binding.
        List<VisibilityResponse> visibilityResponses = rbacRestApi.getVisibilityForPrincipal(testUserPrincipal,
            Arrays.asList(
                new VisibilityRequest(CLUSTER, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
                new VisibilityRequest("OtherCluster", Collections.emptyList(), Collections.emptyList(), Collections.emptyList())
            )).execute().body();
        // Responses are read by position, so the test expects them in the same order as the
        // requests.
        VisibilityResponse visibilityResponse = visibilityResponses.get(0);
        Assert.assertEquals("Cluster Id should match", CLUSTER, visibilityResponse.kafkaCluster.id);
        Assert.assertTrue(visibilityResponse.kafkaCluster.visible);

        visibilityResponse = visibilityResponses.get(1);
        Assert.assertEquals("Cluster Id should match", "OtherCluster", visibilityResponse.kafkaCluster.id);
        // OtherCluster has no binding for Bob or his group, so it must be reported not visible.
        Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

        // Delete the rule
        responseCode = rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", kafkaScope).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        verifyPrincipalHasNoRoles(testGroupPrincipal, CLUSTER);
        verifyPrincipalHasNoRoles(testUserPrincipal, CLUSTER);
    }

    /**
     * Three tuples for the c/s/k clusters
     * @return {id, Scope, ResourceType, resource name}
     */
    @DataProvider
    public static Object[][] clusterVisiblityData() {
        // Each row names the one sub-cluster id that should become visible, a scope nesting that
        // sub-cluster under CLUSTER, and a resource type and name valid for that kind of cluster.
        return new Object[][]{
            {"c1", ScopeBuilder.withKafka(CLUSTER).withConnect("c1").build(), "Connector", "Sushi"},
            {"s1", ScopeBuilder.withKafka(CLUSTER).withSR("s1").build(), "Subject", "Sushi"},
            {"k1", ScopeBuilder.withKafka(CLUSTER).withKSQL("k1").build(), "KsqlCluster", "ksql-cluster"},
        };
    }

    /**
     * verifies that our valid subcluster id is visible, and that all other clusterIds are not.
     */
    @UseDataProvider("clusterVisiblityData")
    @Test
    public void verifySubCluster_ResourceRoles(String validId, Scope scope, String resourceType, String resourceName) throws Throwable {
        // A fresh principal per data row, so the three runs of this test never see each other's
        // bindings.
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;
        String role = "DeveloperWrite";
        // A single literal resource; its type comes from the data row, so the binding is valid for
        // that sub-cluster kind.
        List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(resourceType, resourceName, PatternType.LITERAL));


        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
        // Checks both the plain Kafka scope and the nested sub-cluster scope before binding.
        verifyPrincipalHasNoRoles(testPrincipal, scope);

        // Add a rule
        int responseCode = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, role, new ResourcesRequest(scope, resources)).execute().code();
        // The resource binding is made in the nested scope, not at the Kafka cluster scope.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Asks for CLUSTER plus one sub-cluster of each kind, c1, s1 and k1, which are exactly the
        // ids used in the data rows.
        List<VisibilityResponse> visibilityResponses = rbacRestApi.getVisibilityForPrincipal(testPrincipal,
            Collections.singletonList(
                new VisibilityRequest(CLUSTER, Collections.singletonList("c1"), Collections.singletonList("s1"), Collections.singletonList("k1"))
            )
        ).execute().body();

        // our cluster will not be visible.
        VisibilityResponse visibilityResponse = visibilityResponses.get(0);
        // The binding lives in a sub-cluster scope, so the Kafka cluster itself is not reported
        // visible.
        Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

        // Only scope-valid cluster (validId) should be visible.
        List<VisibilityResponse.ClusterVisibility> cvs = Stream.concat(
            Stream.concat(
                visibilityResponse.connectClusters.stream(),
                visibilityResponse.schemaRegistryClusters.stream()),
            visibilityResponse.ksqlClusters.stream()).collect(Collectors.toList());
        // Walks all three sub-cluster lists together; for the row with validId s1, the s1 entry
        // must be visible while c1 and k1 must not.
        for(VisibilityResponse.ClusterVisibility cv : cvs) {
            if (StringUtils.equals(validId, cv.id)) {
                Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
            } else {
                Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
            }
        }

        // Delete the rule
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, role, scope).execute().code();
        // Removing the role by scope alone clears the resource binding made above.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Checks the nested scope is empty again after removal.
        verifyPrincipalHasNoRoles(testPrincipal, scope);
        verifyPrincipalHasNoRoles(testPrincipal, scope);
    }

    @UseDataProvider("clusterVisiblityData")
    @Test
    public void verifySubCluster_ClusterRoles(String validId, Scope scope, String resourceType, String resourceName) throws Throwable {
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;
        String clusterRole = "ClusterAdmin";


        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
        verifyPrincipalHasNoRoles(testPrincipal, scope);

        // Add a rule
        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, clusterRole, scope).execute().code();
        // A cluster role is bound directly at the nested sub-cluster scope, with no resources.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Same visibility request as the resource-role test, so both variants are checked against
        // identical expectations.
        List<VisibilityResponse> visibilityResponses = rbacRestApi.getVisibilityForPrincipal(testPrincipal,
            Collections.singletonList(
                new VisibilityRequest(CLUSTER, Collections.singletonList("c1"), Collections.singletonList("s1"), Collections.singletonList("k1"))
            )
        ).execute().body();

        // our cluster will not be visible.
        VisibilityResponse visibilityResponse = visibilityResponses.get(0);
        // A cluster role at sub-cluster scope does not make the enclosing Kafka cluster visible.
        Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

        // Only scope-valid cluster (validId) should be visible.
        List<VisibilityResponse.ClusterVisibility> cvs = Stream.concat(
            Stream.concat(
                visibilityResponse.connectClusters.stream(),
                visibilityResponse.schemaRegistryClusters.stream()),
            visibilityResponse.ksqlClusters.stream()).collect(Collectors.toList());
        // Same rule as the resource-role variant: only the entry matching validId may be visible.
        for(VisibilityResponse.ClusterVisibility cv : cvs) {
            if (StringUtils.equals(validId, cv.id)) {
                Assert.assertTrue("The valid sub-clusterId should be visible", cv.visible);
            } else {
                Assert.assertFalse("Other sub-clusters should not be visible", cv.visible);
            }
        }

        // Delete the rule
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, clusterRole, scope).execute().code();
        // Removal uses the same nested scope the binding was made in.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        verifyPrincipalHasNoRoles(testPrincipal, scope);
        verifyPrincipalHasNoRoles(testPrincipal, scope);
    }

    @Test
    public void addRemoveRoleResourcesForUserTest() throws Throwable {
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;
        // The same Topic type is shared by the authorize action and all three resource patterns.
        ResourceType topicRT = new ResourceType("Topic");
        String testRole = "DeveloperRead";

        // One action, Read on TopicA in the CLUSTER scope; the helper expects exactly one result
        // back.
        AuthorizeRequest topicA_AuthRequest = new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(kafkaClusterScope(CLUSTER), topicRT, "TopicA", new Operation("Read"))));

        ResourcePattern resourcePatternA = new ResourcePattern(topicRT, "TopicA", PatternType.LITERAL);
        ResourcePattern resourcePatternB = new ResourcePattern(topicRT, "TopicB", PatternType.LITERAL);
        ResourcePattern resourcePatternC = new ResourcePattern(topicRT, "TopicC", PatternType.LITERAL);
        // Passed out of order, B then A then C, so the later lookup shows the server sorts the
        // stored resources.
        List<ResourcePattern> resources = Arrays.asList(resourcePatternB, resourcePatternA, resourcePatternC);


        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        // Before any binding the fresh principal must be denied.
        verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.DENIED);

        // Add a rule
        int responseCode = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, testRole, new ResourcesRequest(kafkaClusterScope(CLUSTER), resources)).execute().code();
        // Binds DeveloperRead to three literal topics in one call.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
        Assert.assertNotNull(userRoles);
        Assert.assertEquals(1, userRoles.size());
        Assert.assertTrue(userRoles.contains(testRole));

        // TopicA is among the bound resources, so the same request is now allowed.
        verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.ALLOWED);

        // All three patterns must come back for this role and scope.
        List<ResourcePattern> lookedUpResources = rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, testRole, kafkaClusterScope(CLUSTER)).execute().body();
        Assert.assertNotNull(lookedUpResources);
        Assert.assertEquals(3, lookedUpResources.size());
        // The role api returns these sorted, so they should come in expected order
        Assert.assertEquals("TopicA", lookedUpResources.get(0).name());
        // Expected order is A, B, C, not the B, A, C order they were sent in.
        Assert.assertEquals("TopicB", lookedUpResources.get(1).name());
        Assert.assertEquals("TopicC", lookedUpResources.get(2).name());

        // Delete TopicA and verify
        responseCode = rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, testRole, new ResourcesRequest(kafkaClusterScope(CLUSTER), Collections.singletonList(resourcePatternA))).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // The role is still bound to TopicB and TopicC, yet Read on TopicA is denied once its
        // pattern alone is removed.
        verifySingletonAuthorizeCall(topicA_AuthRequest, AuthorizeResult.DENIED);

        // Delete the role and verify
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, testRole, kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);
        // After the role is removed the lookup still answers with a list, but it must be empty
        // rather than null.
        lookedUpResources = rbacRestApi.getRoleResourcesForPrincipal(testPrincipal, testRole, kafkaClusterScope(CLUSTER)).execute().body();
        Assert.assertNotNull(lookedUpResources);
        // All resources should be gone
        Assert.assertEquals(0, lookedUpResources.size());

        // Final check that no role remains for this principal on the shared cluster.
        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);
    }

    @Test
    public void clusterScopeRoleTest() throws Throwable {
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;
        ResourceType topicType = new ResourceType("Topic");
        String testTopicName = "clusterRoleCreatedTopic";
        String clusterAdminRole = "ClusterAdmin";

        // Create on a topic name that no binding mentions, so only a cluster-wide role can allow
        // it.
        AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(kafkaClusterScope(CLUSTER), topicType, testTopicName, new Operation("Create"))));

        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        // Denied first, so the later allowed result can only come from the role added below.
        verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

        // Add a rule
        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, clusterAdminRole, kafkaClusterScope(CLUSTER)).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Confirms exactly one role, ClusterAdmin, is bound at the cluster scope.
        List<String> userRoles = lookupRolesForPrincipal(testPrincipal, CLUSTER);
        Assert.assertNotNull(userRoles);
        Assert.assertEquals(1, userRoles.size());
        Assert.assertTrue(userRoles.contains(clusterAdminRole));

        // Verify ClusterAdmin has rights to the New topic (that is also NOT a prefixed name)
        verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

        // Delete the role
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, clusterAdminRole, kafkaClusterScope(CLUSTER)).execute().code();
        // Removing the binding must succeed before the access check can drop back to denied.
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Role list empty again; the next authorize call checks the access is gone too.
        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        // Verify ClusterAdmin does not have rights to topic creation anymore
        verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);
    }

    @Test
    public void connectClusterRoleTest() throws Throwable {
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;
        ResourceType connectorResourceType = new ResourceType("Connector");
        String connectorName = "MySQL Connector";
        String clusterAdminRole = "ClusterAdmin";
        // Nests connect cluster ConnA under Kafka cluster KafkaA; this scope differs from CLUSTER,
        // and the lookups below use it.
        Scope connectorScope = ScopeBuilder.withKafka("KafkaA").withConnect("ConnA").build();

        // Create on a connector inside the nested connect scope.
        AuthorizeRequest connectCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(connectorScope, connectorResourceType, connectorName, new Operation("Create"))));

        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        // Denied before the role exists.
        verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);

        // Add a rule
        int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, clusterAdminRole, connectorScope).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Looked up at the connect scope, where the role was bound, not at the Kafka scope.
        List<String> userRoles = lookupRolesForPrincipal(testPrincipal, connectorScope);
        Assert.assertNotNull(userRoles);
        Assert.assertEquals(1, userRoles.size());
        Assert.assertTrue(userRoles.contains(clusterAdminRole));

        // Verify ClusterAdmin has rights to create the connector
        verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

        // Verify that this does NOT apply to other resources:
        Scope kafkaScope = kafkaClusterScope("KafkaA");
        // Same principal, but Create on a topic in KafkaA's plain Kafka scope.
        AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(testPrincipal, Collections.singletonList(
            new Action(kafkaScope, new ResourceType("Topic"), "TestTopic", new Operation("Create"))));
        // ClusterAdmin bound at the connect scope gives no rights in the enclosing Kafka scope, so
        // this stays denied.
        verifySingletonAuthorizeCall(topicCreateAuthorizeRequest, AuthorizeResult.DENIED);


        // Delete the role
        responseCode = rbacRestApi.removeRoleForPrincipal(testPrincipal, clusterAdminRole, connectorScope).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Checks the connect scope is empty after removal.
        verifyPrincipalHasNoRoles(testPrincipal, connectorScope);

        // Verify ClusterAdmin does not have rights to connector creation anymore
        verifySingletonAuthorizeCall(connectCreateAuthorizeRequest, AuthorizeResult.DENIED);
    }

    @Test
    public void clusterScopeRoleDoesNotTakeResources() throws Throwable {
        String testUser = "TestUser-" + TestStabilityUtil.getUniqueInteger();
        String testPrincipal = "User:" + testUser;
        ResourceType topicType = new ResourceType("Topic");
        String testTopicName = "clusterRoleCreatedTopic";
        String clusterAdminRole = "ClusterAdmin";
        // A topic resource offered to a cluster-only role; the server must refuse it.
        List<ResourcePattern> resources = Collections.singletonList(new ResourcePattern(topicType, testTopicName, PatternType.LITERAL));

        verifyPrincipalHasNoRoles(testPrincipal, CLUSTER);

        // Binding resources to ClusterAdmin is rejected, so this test creates no binding and needs
        // no cleanup.
        Call<Void> call = rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, clusterAdminRole, new ResourcesRequest(kafkaClusterScope(CLUSTER), resources));
        retrofit2.Response<Void> response = call.execute();
        // A 2xx answer fails the test outright; the error checks only run on failure.
        if (response.isSuccessful()) {
            Assert.fail("Should not have gotten a happy response.");
        } else {
            Assert.assertEquals(HTTP_BAD_REQUEST, response.code());
            // The error body can be read only once, so it is read into a string and decoded in one
            // step.
            ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {});
            // Expects the server's 40002 error code and a message naming the resource restriction,
            // not just any 400.
            Assert.assertEquals(40002, errorResponse.errorCode.intValue());
            Assert.assertTrue(errorResponse.message.contains("Resources cannot be specified"));
        }
    }

    @Test
    public void aclManagementAPITest() throws Throwable {
        // Two fresh principals: the first gets a literal ACL, the second gets prefixed and cluster
        // ACLs.
        KafkaPrincipal testPrincipal1 = new KafkaPrincipal("User", "TestUser-" + TestStabilityUtil.getUniqueInteger());
        KafkaPrincipal testPrincipal2 = new KafkaPrincipal("User", "TestUser-" + TestStabilityUtil.getUniqueInteger());
        Scope scope = kafkaClusterScope(CLUSTER);

        AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(testPrincipal1.toString(), "192.168.9.1",
                                                                           Collections.singletonList(
                                                                               new Action(kafkaClusterScope(CLUSTER), new ResourceType("Topic"), "TopicA", new Operation("Read"))));
        // No ACL exists yet, so Read on TopicA must be denied.
        verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

        // Add a LITERAL rule
        ResourcePattern topicAResource = new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
        AclRule readRule = new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));
        AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
        CreateAclRequest createAclRequest1 = new CreateAclRequest(scope, aclBinding1);
        // ACL creation answers 204 like the role calls.
        int responseCode = rbacRestApi.createAcls(createAclRequest1).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // The literal ACL on TopicA now allows the same request that was denied above.
        verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

        // Add a PREFIXED rule
        ResourcePattern prefixResource = new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
        // ALLOW Read for principal 2 from any host on every topic whose name starts with Topic.
        AclRule prefixReadRule = new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
        AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
        CreateAclRequest createAclRequest2 = new CreateAclRequest(scope, aclBinding2);
        responseCode = rbacRestApi.createAcls(createAclRequest2).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(testPrincipal2.toString(), "192.168.9.1",
                                                                           Collections.singletonList(
                                                                               new Action(kafkaClusterScope(CLUSTER), new ResourceType("Topic"), "TopicA", new Operation("Read"))));
        // TopicA starts with the prefix Topic, so principal 2 is allowed through the prefixed ACL
        // alone.
        verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

        // Add a Cluster rule
        ResourcePattern clusterResource = new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
        // ALLOW All on the literal kafka-cluster Cluster resource for principal 2.
        AclRule clusterRule = new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
        AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
        CreateAclRequest createAclRequest3 = new CreateAclRequest(scope, aclBinding3);
        responseCode = rbacRestApi.createAcls(createAclRequest3).execute().code();
        Assert.assertEquals(HTTP_NO_CONTENT, responseCode);

        // Sets compare the three bindings regardless of the order describe returns them in.
        Set<AclBinding> expectedBindings = new HashSet<>();
        expectedBindings.add(aclBinding1);
        expectedBindings.add(aclBinding2);
        expectedBindings.add(aclBinding3);
        // Describe with the ANY filter returns every ACL in the scope; equality holds because this
        // is the only test here that creates ACLs there.
        Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

        // A filter built from binding 1 matches only that binding.
        AclFilter deleteAclRequest1 = new AclFilter(scope, aclBinding1.toFilter());
        List<AclBinding> deletedBindings1 = rbacRestApi.deleteAcls(deleteAclRequest1).execute().body();
        // Delete returns the bindings it removed, which must be exactly binding 1.
        Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedBindings1));

        Set<AclBinding> expectedBindings2 = new HashSet<>();
        expectedBindings2.add(aclBinding2);
        expectedBindings2.add(aclBinding3);
        // Bindings 2 and 3 must survive the narrow delete.
        Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(scope)));

        // The ANY filter matches every remaining ACL in the scope.
        AclFilter deleteAclRequest2 = new AclFilter(scope, AclBindingFilter.ANY);
        List<AclBinding> deletedBindings2 = rbacRestApi.deleteAcls(deleteAclRequest2).execute().body();
        // Both remaining bindings are returned as deleted.
        Assert.assertEquals(expectedBindings2, new HashSet<>(deletedBindings2));

        // Scope must be empty at the end, leaving no ACLs for later runs on the shared cluster.
        Assert.assertTrue(allBindings(scope).isEmpty());
    }

    /**
     * Describes every ACL in the given scope by using the match-anything filter.
     */
    private List<AclBinding> allBindings(Scope scope) throws IOException {
        AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
        return rbacRestApi.describeAcls(describeAclRequest).execute().body();
    }

    /**
     * Converts a Kafka cluster id to its cluster scope and defers to the scope overload.
     */
    private List<String> lookupRolesForPrincipal(String principalStr, String kafkaClusterId) throws IOException {
        return lookupRolesForPrincipal(principalStr, kafkaClusterScope(kafkaClusterId));
    }

    /**
     * Returns the body without checking the status; Retrofit gives a null body for a non-2xx
     * answer, which callers catch with assertNotNull.
     */
    private List<String> lookupRolesForPrincipal(String principalStr, Scope scope) throws IOException {
        retrofit2.Response<List<String>> response = rbacRestApi.getRoleNamesForPrincipal(principalStr, scope).execute();
        return response.body();
    }

    /**
     * Cluster-id form of the empty-role check, used where the scope is a plain Kafka cluster.
     */
    private void verifyPrincipalHasNoRoles(String principalStr, String kafkaClusterId) throws IOException {
        verifyPrincipalHasNoRoles(principalStr, kafkaClusterScope(kafkaClusterId));
    }

    /**
     * Fails on a null body as well as on any remaining role, so both server errors and leftover
     * bindings are caught.
     */
    private void verifyPrincipalHasNoRoles(String principalStr, Scope scope) throws IOException {
        List<String> userRoles = lookupRolesForPrincipal(principalStr, scope);
        Assert.assertNotNull(userRoles);
        Assert.assertEquals(0, userRoles.size());
    }

    /**
     * Each request here carries one action, so exactly one result is expected, and it must equal
     * the expected decision after a 200 response.
     */
    private void verifySingletonAuthorizeCall(AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) throws IOException {
        retrofit2.Response<List<AuthorizeResult>> response;
        List<AuthorizeResult> results;
        response = rbacRestApi.authorize(authorizeRequest).execute();
        Assert.assertEquals(200, response.code());
        results = response.body();
        Assert.assertEquals(1, results.size());
        Assert.assertEquals(expectedResult, results.get(0));
    }

}
