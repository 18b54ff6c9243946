/*
 * Integration test of delegating the ResourceOwner role through the access-control REST API. One
 * LDAP server with six users and one secured cluster are started for the whole class, and one REST
 * client is built per user. An admin user then grants one user the ResourceOwner role on four
 * topic and group patterns. The tests use that owner's client to check which grants the server
 * refuses (cluster-scoped roles, patterns wider than its own) and which it accepts (narrower
 * patterns, exact copies). Authorize calls then confirm the effective permissions. The cluster,
 * clients and role bindings are static and shared, so grants made by one test stay in place for
 * later tests.
 */
package integration.rbacapi.api;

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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;

/**
 * The data-provider runner runs each annotated test once per row returned by the named provider,
 * passing the row's values as arguments.
 */
@RunWith(DataProviderRunner.class)
@Category({IntegrationTest.class})
public class ResourceOwnerTest {
    private static final String BROKER_USER = "kafka";
    private static RbacClusters rbacClusters;
    private static String clusterId;
    private static LdapServer ldapServer;
    // Maps each user name from setUp to a client that authenticates as that user; tests look
    // clients up by name, so only the six users created in setUp have entries.
    private static Map<String, RbacRestApi> retrofitClients = new HashMap<>();

    private static final String ROOT_USER_ADMIN = "root_user-admin";
    private static final String ROOT_RESOURCE_OWNER = "root_resource_owner";
    private static final String CHILD_RESOURCE_OWNER = "child_resource_owner";
    private static final String CLONE_DEVELOPER = "clone_developer";
    private static final String CLONE_RESOURCE_OWNER = "clone_resource_owner";
    private static final String CLONE_CLONE_RESOURCE_OWNER = "clone_of_clone_resource_owner";

    private static final ResourceType topicRT = new ResourceType("Topic");
    private static final ResourceType groupRT = new ResourceType("Group");
    private static final Operation readOp = new Operation("Read");
    private static Scope kafkaClusterScope;
    // Set in setUp rather than inline because each Action needs the cluster scope, which is known
    // only after the cluster has started.
    private static List<Action> ROOT_ACTIONS;
    // The owner's grants: two topic prefixes, one exact topic name, and a literal "*" that covers
    // every consumer group.
    private static final List<ResourcePattern> ROOT_PATTERNS = Arrays.asList(
            new ResourcePattern("Topic", "ramen-", PatternType.PREFIXED),
            new ResourcePattern("Topic", "sushi-", PatternType.PREFIXED),
            new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL),
            new ResourcePattern("Group", "*", PatternType.LITERAL));

    @BeforeClass
    public static void setUp() throws Exception {
        // Directory users must exist before the cluster is configured for LDAP-only authentication
        // and before any client signs in.
        ldapServer = LdapServer.defaultServerNoUsers().start();
        LdapCrud ldapCrud = new ExampleComLdapCrud();
        List<String> users = Arrays.asList(ROOT_USER_ADMIN, ROOT_RESOURCE_OWNER, CHILD_RESOURCE_OWNER,
                CLONE_RESOURCE_OWNER, CLONE_DEVELOPER, CLONE_CLONE_RESOURCE_OWNER);
        ldapCrud.createUsers(users);

        rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));
        clusterId = rbacClusters.kafkaClusterId();
        kafkaClusterScope = Scope.kafkaClusterScope(clusterId);

        // The order matters: tests compare results by index, expecting the first four ALLOWED and
        // the last two DENIED. For example, "ramen-shoyu" matches prefix "ramen-", while
        // "gyoza-veggie" is not the literal "gyoza-pork" and "bentobox-salmon" matches no pattern.
        ROOT_ACTIONS = Arrays.asList(
                // Actions that can be granted through ResourceOwner ROOT_PATTERN
                new Action(kafkaClusterScope, topicRT, "ramen-shoyu", readOp),
                new Action(kafkaClusterScope, topicRT, "sushi-nigiri-tuna", readOp),
                new Action(kafkaClusterScope, topicRT, "gyoza-pork", readOp),
                new Action(kafkaClusterScope, groupRT, "SushiConsumer", readOp),
                // Actions that cannot be granted through ResourceOwner ROOT_PATTERN
                new Action(kafkaClusterScope, topicRT, "bentobox-salmon", readOp),
                new Action(kafkaClusterScope, topicRT, "gyoza-veggie", readOp)
        );

        // one client per user, authenticating as that user
        for (String user : users) {
            // Passes the user name as both the login name and the password.
            retrofitClients.put(user, RbacRetrofitFactory.build(
                    MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, user, user));
        }

        // A couple ResourceOwner setups for the test classes
        // ROOT_USER_ADMIN is the god for setting up all the tests

        // set up ROOT_USER_ADMIN as UserAdmin
        rbacClusters.assignRole("User", ROOT_USER_ADMIN, "UserAdmin", clusterId, Collections.emptySet());
        // Polls for up to 30 seconds until the admin can list role names, ignoring connection
        // refusals while the HTTP listener starts. The ResourceOwner grant below would fail if it
        // were sent before the server answers.
        Awaitility.given()
                .ignoreException(ConnectException.class)
                .await().atMost(30, TimeUnit.SECONDS)
                .until(() -> retrofitClients.get(ROOT_USER_ADMIN).getRoleNames().execute().isSuccessful());

        // grant ROOT_RESOURCE_OWNER the ResourceOwner role on ROOT_PATTERNS
        int responseCode = retrofitClients.get(ROOT_USER_ADMIN).addRoleResourcesForPrincipal(
                "User:" + ROOT_RESOURCE_OWNER, "ResourceOwner",
                new ResourcesRequest(Scope.kafkaClusterScope(clusterId), ROOT_PATTERNS)
        ).execute().code();
        // A successful binding returns 204 No Content; any other code stops the whole class here,
        // because every test depends on this owner.
        Assert.assertEquals("Should have setup the ROOT_RESOURCE_OWNER", HttpStatus.SC_NO_CONTENT, responseCode);
    }

    @AfterClass
    public static void tearDown() {
        // Inside the try, the finally block still clears security settings and checks for leaked
        // threads even if cluster shutdown throws.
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

    @Test
    public void verifySwaggerIsNOTNormallyAvailable() throws Throwable {
        // With the default server configuration, the OpenAPI UI path is expected to return 404.
        Response res = Request.Get(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/openapi/swagger-ui/index.html").execute();
        HttpResponse httpResponse = res.returnResponse();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        Assert.assertEquals(HttpStatus.SC_NOT_FOUND, httpStatus);
    }


    @Test
    public void sanityTest_RetroFitBasicAuth() throws IOException {
        // sanity check for the retrofit -- want to be sure all this stuff is correct --
        // before we turn to using a particular ResourceOwner

        RbacRestApi rbacRestApi = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, ROOT_USER_ADMIN, ROOT_USER_ADMIN);
        // Uses a newly built client, not one from the map, so that basic authentication is tested
        // separately from the shared setup.
        retrofit2.Response<?> response = rbacRestApi.getRoles().execute();
        Assert.assertNotNull(response);
        Assert.assertEquals(HttpStatus.SC_OK, response.code());
    }

    @Test
    public void sanityTest_ResourceOwnerAuthorization() throws Throwable {
        // Make sure we set up the ResourceOwner set up expected....
        AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest("User:"
                + ROOT_RESOURCE_OWNER, ROOT_ACTIONS);

        // The owner asks about its own principal; the server returns one result per action, in
        // request order.
        retrofit2.Response<List<AuthorizeResult>> response =
                retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest).execute();
        Assert.assertEquals(HttpStatus.SC_OK, response.code());
        List<AuthorizeResult> results = response.body();
        // Six is the length of ROOT_ACTIONS.
        Assert.assertEquals(6, results.size());
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(2));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(3));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(4));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(5));
    }


    @Test
    public void resourceOwnerCannotGrantClusterScopeRole() throws Throwable {
        // Operator is requested at cluster scope, which lies outside any resource the owner holds,
        // so the server is expected to answer 403 with "not permitted".
        retrofit2.Response<?> response = retrofitClients.get(ROOT_RESOURCE_OWNER)
                .addClusterRoleForPrincipal("User:Chuck", "Operator", kafkaClusterScope)
                .execute();
        Assert.assertFalse(response.isSuccessful());
        Assert.assertEquals(HttpStatus.SC_FORBIDDEN, response.code());
        Assert.assertTrue(response.errorBody().string()
                .contains("not permitted"));
    }

    @Test
    public void resourceOwnerCannotGrantClusterScopeRole_withResources() throws Throwable {
        // Adding a resource pattern to a cluster-scoped role is a malformed request, so the
        // expected answer is 400 with a message, not 403.
        retrofit2.Response<?> response = retrofitClients.get(ROOT_RESOURCE_OWNER)
                .addRoleResourcesForPrincipal("User:Chuck", "Operator",
                        new ResourcesRequest(Scope.kafkaClusterScope(clusterId),
                                Collections.singletonList(new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL))
                ))
                .execute();
        Assert.assertFalse(response.isSuccessful());
        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, response.code());
        Assert.assertTrue(response.errorBody().string()
                .contains("Resources cannot be specified for role Operator with scope type Cluster"));
    }

    @DataProvider
    public static Object[][] overlyBroadResourcePatterns() {
        // Each pattern would match names that no owned pattern covers. Prefix "sushi" matches
        // "sushibar", but "sushi-" does not; prefix "gyoza-pork" matches "gyoza-pork-belly", but
        // the literal does not.
        return new Object[][] {
                { "Fail to go from prefix grant to *",
                        new ResourcePattern("Topic", "*", PatternType.LITERAL) },

                { "Fail to prefix grant higher than allowed",
                        new ResourcePattern("Topic", "sushi", PatternType.PREFIXED) },
                { "Fail to turn literal grant into prefix",
                        new ResourcePattern("Topic", "gyoza-pork", PatternType.PREFIXED) },
                { "Fail to grant similar literal ",
                        new ResourcePattern("Topic", "gyoza-veggie", PatternType.LITERAL) },
        };
    }

    // Test cases where ROOT_RESOURCE_OWNER tries to broaden or change its role patterns.
    @Test
    @UseDataProvider("overlyBroadResourcePatterns")
    public void resourceOwnerCannotGrantOutsideItsGrants(String testName, ResourcePattern rp) throws Throwable {
        // The grantee principal needs no directory entry, because the request is expected to be
        // refused before any binding is written.
        retrofit2.Response<?> response = retrofitClients.get(ROOT_RESOURCE_OWNER)
                .addRoleResourcesForPrincipal("User:NoSoupForYou", "ResourceOwner",
                        new ResourcesRequest(Scope.kafkaClusterScope(clusterId), Collections.singletonList(rp)
                        )).execute();
        Assert.assertFalse(response.isSuccessful());
        // 403 here means the grant exceeds the caller's own patterns; it does not mean the request
        // is malformed.
        Assert.assertEquals(HttpStatus.SC_FORBIDDEN, response.code());
    }

        @DataProvider
        public static Object[][] narrowerResourcePatterns() {
            // Each pattern matches only a subset of names that an owned pattern already covers.
            // For example, prefix "sushi-nigiri-" lies within "sushi-", and Group prefix "Sushi"
            // lies within the literal "*".
            return new Object[][] {
                    { "Narrow from prefix to literal",
                            new ResourcePattern("Topic", "ramen-", PatternType.LITERAL) },

                    { "Narrow a prefix",
                            new ResourcePattern("Topic", "sushi-nigiri-", PatternType.PREFIXED) },
                    { "Narrow a prefix to literal ",
                            new ResourcePattern("Topic", "sushi-roll-salmon", PatternType.LITERAL) },
                    { "Narrow * to prefix",
                            new ResourcePattern("Group", "Sushi", PatternType.PREFIXED) },
            };
        }

        @Test
        @UseDataProvider("narrowerResourcePatterns")
        public void resourceOwnerCanNarrowGrants(String testName, ResourcePattern rp) throws Throwable {
            // Every row adds another binding for the same child principal, so the child's grants
            // build up across rows.
            retrofit2.Response<?> response = retrofitClients.get(ROOT_RESOURCE_OWNER)
                    .addRoleResourcesForPrincipal("User:" + CHILD_RESOURCE_OWNER, "ResourceOwner",
                            new ResourcesRequest(Scope.kafkaClusterScope(clusterId),
                                    Collections.singletonList(rp)
                            )).execute();
            Assert.assertTrue(response.isSuccessful());
            Assert.assertEquals(HttpStatus.SC_NO_CONTENT, response.code());

            // At the granting stage, we trust the grants are good,
            // so make spot check a correctly narrow grantee grant
            AuthorizeRequest childResourceOwnerAuthRequest = new AuthorizeRequest("User:"
                    + CHILD_RESOURCE_OWNER,
              Collections.singletonList(new Action(kafkaClusterScope, rp.resourceType(), rp.name(), readOp)
            ));
            // The authorize call runs through the root owner's client but asks about the child
            // principal. It checks read on the pattern's own name, which the narrower grant covers
            // in each row: a PREFIXED name matches itself.
            retrofit2.Response<List<AuthorizeResult>> response1 =
                    retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(childResourceOwnerAuthRequest).execute();
            Assert.assertEquals(HttpStatus.SC_OK, response1.code());
            List<AuthorizeResult> results = response1.body();
            Assert.assertEquals(1, results.size());
            Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    }

    @DataProvider
    public static Object[][] cloneUsersAndRoles() {
        // Rows run in order. The third row has the first clone grant ROOT_PATTERNS, which only
        // works if the first row has already made that clone a ResourceOwner.
        return new Object[][] {
                { ROOT_RESOURCE_OWNER, CLONE_RESOURCE_OWNER, "ResourceOwner"},
                { ROOT_RESOURCE_OWNER, CLONE_DEVELOPER, "DeveloperRead"},
                { CLONE_RESOURCE_OWNER, CLONE_CLONE_RESOURCE_OWNER, "ResourceOwner"},
         };
    }



    @Test
    @UseDataProvider("cloneUsersAndRoles")
    public void resourceOwnerCanCloneItself(String grantingRO, String cloneUsername, String cloneRole) throws Throwable {
        // make the clones
        int responseCode = retrofitClients.get(grantingRO).addRoleResourcesForPrincipal(
                "User:" + cloneUsername, cloneRole,
                new ResourcesRequest(Scope.kafkaClusterScope(clusterId), ROOT_PATTERNS)
        ).execute().code();
        // A 204 shows that granting exactly one's own patterns, under ResourceOwner or
        // DeveloperRead, counts as staying within the owner's grants.
        Assert.assertEquals("Should have setup " + cloneUsername, HttpStatus.SC_NO_CONTENT, responseCode);

        // check the clones
        AuthorizeRequest cloneAuthRequest = new AuthorizeRequest("User:"
                + cloneUsername, ROOT_ACTIONS);
        // The clone checks itself with its own client, so this also shows the new binding is in
        // effect for that principal.
        retrofit2.Response<List<AuthorizeResult>> response =
                retrofitClients.get(cloneUsername).authorize(cloneAuthRequest).execute();
        Assert.assertEquals(HttpStatus.SC_OK, response.code());
        List<AuthorizeResult> results = response.body();
        // The same six results as for the root owner are expected: the clone received identical
        // patterns, so it must match the same four actions and miss the same two.
        Assert.assertEquals(6, results.size());
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(2));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(3));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(4));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(5));
    }
}
