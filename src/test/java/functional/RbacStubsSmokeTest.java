/*
 * Smoke tests for one stub RBAC server that is started once before the class's tests and stopped
 * after them. Each test calls the server over HTTP through the Retrofit client, or, for the
 * Swagger page, through a plain HTTP request. The tests either check fixed answers from the stub
 * (cluster ID, roles, active node, authorization) or round-trip ACL bindings through create,
 * describe and delete. The two ACL tests change shared server state and assert exact sets of
 * bindings, so each one ends by deleting every binding and checking that none remain; whichever
 * runs second then starts from an empty store.
 */
package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.MdsConfigUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Smoke test suite for the RBAC Stub Application.
 * Uses the RBAC Retrofit REST API client against the Stub server.
 *
 * <p>Assumes the Test Code is within the {@link StubApplicationUtil} stub.
 */
public class RbacStubsSmokeTest {

    @ClassRule
    public static final TemporaryFolder tempFolder = new TemporaryFolder();
    /**
     * Shared by every test in the class and static because the JUnit class-level hooks create and
     * stop it; tests reach it only over HTTP, never through this reference.
     */
    private static RbacApiApplication unit;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // The stub has to be running before any test runs, because the client field sends real
        // requests; the tests assume it answers at MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        // the same address the client is built with.
        unit = StubApplicationUtil.createStub();
        // Start happens once here, not per test, so ACL state written by one test is still visible
        // to the next unless that test clears it.
        unit.start();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // Stops the single server instance after the last test of the class, releasing what
        // start() acquired.
        unit.stop();
    }


    // Creates the RBAC Retrofit REST API Client.
    private RbacRestApi rbacRestApi = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);


    /**
     * 1. Create Stub JUnit Server (integration tests)
     * 2. Send HTTP GET request to the REST API for the Cluster ID
     * 3. Verify that we get the Stub Metadata Cluster ID
     */
    @Test
    public void getClusterIdTest() throws Throwable {
        // Given: Our Metadata Service has a Cluster ID 'String'
        // Expect: Cluster ID 'String' from the REST API is valid.
        String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();
        // A null body means the call failed or returned nothing, so this check fails first with a
        // clearer message than the equality check would.
        assertNotNull(metadataClusterId);
        // This fixed ID is the same cluster ID the role and ACL tests pass to
        // Scope.kafkaClusterScope, so they all target the stub's metadata cluster.
        assertEquals("StubMetadataClusterId", metadataClusterId);
    }


    /**
     * 1. Create Stub JUnit Server (integration tests)
     * 2. Send HTTP GET request to the REST API for the Swagger-UI.
     * 3. Verify that we get a 200 status.
     */
    @Test
    public void verifySwaggerIsAvailableTest() throws Throwable {
        // The URL is the listener plus "/security/openapi/swagger-ui/index.html"; the fluent
        // Request runs synchronously and blocks until the response arrives.
        Response res = Request.Get(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security" + "/openapi/swagger-ui/index.html").execute();
        // returnResponse exposes the raw status line so it can be asserted, where returnContent
        // would throw on a non-success status instead.
        HttpResponse httpResponse = res.returnResponse();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // httpStatus is widened to long, so the long overload of assertEquals compares it with
        // 200.
        assertEquals(200L, httpStatus);
    }


    /**
     * 1. Create Stub JUnit Server (integration tests)
     * 2. Authorize the Request - given (1) the user and (2) action
     *
     * <p>Using {@code rbacRestApi.authorize}
     */
    @Test
    public void authorizeSmokeTest() throws IOException {
        // The principal is in "type:name" form; the validation tests show that a bare name such as
        // "Bob" is rejected with 400.
        String testUserPrincipal = "User:Bob";
        // A single action: Read on the resource named "Topic-Clicks" of type Cluster, in a Kafka
        // cluster scope with ID "scopeA".
        List<Action> testActions = Collections.singletonList(new Action(Scope.kafkaClusterScope("scopeA"), new ResourceType("Cluster"), "Topic-Clicks", new Operation("Read")));
        AuthorizeRequest topicReadAuthorizeRequest = new AuthorizeRequest(testUserPrincipal, testActions);
        // The result list follows the request's action list, one result per action, so sending one
        // action must yield exactly one result.
        List<AuthorizeResult> resultList = rbacRestApi.authorize(topicReadAuthorizeRequest).execute().body();
        assertNotNull(resultList);
        assertEquals(1L, resultList.size());
        // The stub is expected to answer ALLOWED; any other AuthorizeResult value fails the test.
        assertEquals(AuthorizeResult.ALLOWED, resultList.get(0));
    }


    /**
     * 1. Send HTTP GET request to the REST API for the Active Node URL.
     * 2. Verify that it matches the correct response
     *
     * <p>Using {@code rbacRestApi.activeNodes}
     */
    @Test
    public void activeNodeUrlTest() throws IOException {
        // Asks for active nodes of the "http" protocol; the stub is expected to report exactly one
        // node, its own listener URL.
        List<String> resultList = rbacRestApi.activeNodes("http").execute().body();
        assertNotNull(resultList);
        assertEquals(1L, resultList.size());
        assertEquals(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, resultList.get(0));
    }


    /**
     * 1. Send HTTP GET request to the REST API for all Roles.
     * 2. Verify that we get a 200 status.
     *
     * <p>Using {@code rbacRestApi.getRoles}
     */
    @Test
    public void rolesSmokeTest() throws IOException {
        // The raw Retrofit response is kept so only the status code is checked; the body is not
        // inspected.
        retrofit2.Response response = rbacRestApi.getRoles().execute();
        assertNotNull(response);
        assertEquals(200L, response.code());
    }

    /**
     * Test the retrieval of Role Names for a Principal.
     * In this case, we're testing two different users: one has one role, the other two roles.
     *
     * <p>Using {@code rbacRestApi.getRoleNamesForPrincipal(String, Scope)}
     */
    @Test
    public void usersRoleNamesTest() throws IOException {
        // Alice is expected to hold exactly one role at the stub cluster scope.
        List<String> rolesForUser = rbacRestApi.getRoleNamesForPrincipal("User:Alice", Scope.kafkaClusterScope("StubMetadataClusterId")).execute().body();
        assertNotNull(rolesForUser);
        assertEquals(1L, rolesForUser.size());
        assertEquals("ClusterAdmin", rolesForUser.get(0));

        // Bob is expected to hold two roles, and the assertions below depend on the order the
        // server returns: DeveloperRead first, then ResourceOwner.
        List<String> rolesForUser1 = rbacRestApi.getRoleNamesForPrincipal("User:Bob", Scope.kafkaClusterScope("StubMetadataClusterId")).execute().body();
        assertNotNull(rolesForUser1);
        assertEquals(2L, rolesForUser1.size());
        assertEquals("DeveloperRead", rolesForUser1.get(0));
        assertEquals("ResourceOwner", rolesForUser1.get(1));

    }


    /**
     * Test our ability to create, describe (by filter) and delete ACL Bindings.
     *
     * <p>Using:
     * <ul>
     *     <li>{@code rbacRestApi.createAcls(CreateAclRequest)}</li>
     *     <li>{@code rbacRestApi.deleteAcls(AclFilter)}</li>
     *     <li>{@code rbacRestApi.describeAcls(AclFilter)}</li>
     * </ul>
     */
    @Test
    public void testAclAPI() throws IOException {
        // One variable is reused for every single-binding create call, and each call is checked
        // right after it runs.
        retrofit2.Response response;

        // Create initial testing dataset for ACLs.
        ResourcePattern topic1Resource = new ResourcePattern(new ResourceType("Topic"), "topic1", PatternType.LITERAL);
        // Two LITERAL topic patterns, so a binding on topic1 is never matched by a filter on
        // topic2.
        ResourcePattern topic2Resource = new ResourcePattern(new ResourceType("Topic"), "topic2", PatternType.LITERAL);

        KafkaPrincipal user1 = new KafkaPrincipal("User", "User1");
        KafkaPrincipal user2 = new KafkaPrincipal("User", "User2");

        AclRule user1AllRule = new AclRule(user1, PermissionType.ALLOW, "", Operation.ALL);
        // ResourcePattern.to converts the authorizer pattern into the Kafka resource pattern that
        // AclBinding requires.
        AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topic1Resource), user1AllRule.toAccessControlEntry());
        CreateAclRequest createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding1);
        response = rbacRestApi.createAcls(createAclRequest).execute();
        // The single-binding create returns 204 with no body, while the batch create in
        // testAclBatchAPI returns 200.
        assertEquals(204L, response.code());

        AclRule user2DenyRule = new AclRule(user2, PermissionType.DENY, "", Operation.ALL);
        // This binding is on the same topic1 as aclBinding1 but for another principal with DENY,
        // so topic1 holds two bindings and the later delete must remove only one of them.
        AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(topic1Resource), user2DenyRule.toAccessControlEntry());
        createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding2);
        response = rbacRestApi.createAcls(createAclRequest).execute();
        assertEquals(204L, response.code());

        AclRule user2TopicRule = new AclRule(user2, PermissionType.ALLOW, "", Operation.ALL);
        AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(topic2Resource), user2TopicRule.toAccessControlEntry());
        createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding3);
        response = rbacRestApi.createAcls(createAclRequest).execute();
        assertEquals(204L, response.code());

        // Compared as sets because the order of bindings from describe is not asserted anywhere.
        List<AclBinding> allBindings = allBindings();
        Set<AclBinding> expectedBindings = new HashSet<>();
        expectedBindings.add(aclBinding1);
        expectedBindings.add(aclBinding2);
        expectedBindings.add(aclBinding3);
        assertEquals(expectedBindings, new HashSet<>(allBindings));

        // toFilter() on a concrete binding matches only that exact binding, so aclBinding2 on the
        // same topic survives the delete.
        AclFilter deleteAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding1.toFilter());
        Collection<AclBinding> deletedAcl1 = rbacRestApi.deleteAcls(deleteAclRequest).execute().body();
        assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedAcl1));

        // The filter takes any entry on topic1; after the delete, only the DENY binding for User2
        // should remain there.
        AclFilter describeAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"),
            new AclBindingFilter(ResourcePattern.to(topic1Resource).toFilter(), AccessControlEntryFilter.ANY));
        List<AclBinding> topic1Bindings = rbacRestApi.describeAcls(describeAclRequest).execute().body();
        assertEquals(Collections.singleton(aclBinding2), new HashSet<>(topic1Bindings));
        allBindings = allBindings();
        expectedBindings = new HashSet<>();
        expectedBindings.add(aclBinding2);
        expectedBindings.add(aclBinding3);
        assertEquals(expectedBindings, new HashSet<>(allBindings));

        // Re-creating the deleted binding checks that a binding can be added again after deletion,
        // bringing the set back to three.
        createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding1);
        response = rbacRestApi.createAcls(createAclRequest).execute();
        assertEquals(204L, response.code());
        allBindings = allBindings();
        expectedBindings = new HashSet<>();
        expectedBindings.add(aclBinding1);
        expectedBindings.add(aclBinding2);
        expectedBindings.add(aclBinding3);
        assertEquals(expectedBindings, new HashSet<>(allBindings));

        // AclBindingFilter.ANY within the stub cluster scope matches every binding, so the delete
        // is expected to return all three.
        deleteAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"), AclBindingFilter.ANY);
        Collection<AclBinding> allDeleted = rbacRestApi.deleteAcls(deleteAclRequest).execute().body();

        assertEquals(expectedBindings, new HashSet<>(allDeleted));

        // The store must be empty here, because the other ACL test asserts exact sets and would
        // fail if leftovers remained.
        assertTrue(allBindings().isEmpty());
    }


    /**
     * Test acl creation, deletion and describe with batch operations.
     *
     * <p>Using:
     * <ul>
     *     <li>{@code rbacRestApi.createAcls(CreateAclsRequest)}</li>
     *     <li>{@code rbacRestApi.deleteAcls(DeleteAclsRequest)}</li>
     *     <li>{@code rbacRestApi.describeAcls(AclFilter)}</li>
     * </ul>
     */
    @Test
    public void testAclBatchAPI() throws IOException {
        retrofit2.Response response;
        // Create initial testing dataset for ACLs.
        ResourcePattern topic1Resource = new ResourcePattern(new ResourceType("Topic"), "topic1", PatternType.LITERAL);
        ResourcePattern topic2Resource = new ResourcePattern(new ResourceType("Topic"), "topic2", PatternType.LITERAL);

        KafkaPrincipal user1 = new KafkaPrincipal("User", "User1");
        KafkaPrincipal user2 = new KafkaPrincipal("User", "User2");

        AclRule user1AllRule = new AclRule(user1, PermissionType.ALLOW, "", Operation.ALL);
        AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topic1Resource), user1AllRule.toAccessControlEntry());

        AclRule user2DenyRule = new AclRule(user2, PermissionType.DENY, "", Operation.ALL);
        AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(topic1Resource), user2DenyRule.toAccessControlEntry());

        AclRule user2TopicRule = new AclRule(user2, PermissionType.ALLOW, "", Operation.ALL);
        AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(topic2Resource), user2TopicRule.toAccessControlEntry());

        List<AclBinding> aclBindings = new ArrayList<>();
        aclBindings.add(aclBinding1);
        aclBindings.add(aclBinding2);
        aclBindings.add(aclBinding3);

        // All three bindings go in one request; the batch endpoint answers 200, unlike the single
        // create's 204.
        CreateAclsRequest createAclsRequest = new CreateAclsRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBindings);
        response = rbacRestApi.createAcls(createAclsRequest).execute();
        assertEquals(200L, response.code());

        List<AclBinding> allBindings = allBindings();
        Set<AclBinding> expectedBindings = new HashSet<>();
        expectedBindings.add(aclBinding1);
        expectedBindings.add(aclBinding2);
        expectedBindings.add(aclBinding3);
        assertEquals(expectedBindings, new HashSet<>(allBindings));

        // Two exact filters, one per binding; the delete result map has one entry per filter.
        Collection<AclBindingFilter> toDelete = new ArrayList<>();
        toDelete.add(aclBinding1.toFilter());
        toDelete.add(aclBinding2.toFilter());
        DeleteAclsRequest deleteAclsRequest = new DeleteAclsRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), toDelete);
        DeleteAclsResult deleteAclsResult = rbacRestApi.deleteAcls(deleteAclsRequest).execute().body();
        // Passes only if every per-filter result reports success.
        assertFalse(deleteAclsResult.resultMap.values().stream().anyMatch(r -> !r.success));
        // The lookup uses a new filter built from the same binding, so it depends on
        // AclBindingFilter equality matching the deserialized map key.
        assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deleteAclsResult.resultMap.get(aclBinding1.toFilter()).aclBindings));
        assertEquals(Collections.singleton(aclBinding2), new HashSet<>(deleteAclsResult.resultMap.get(aclBinding2.toFilter()).aclBindings));

        // Only aclBinding3 is on topic2, and it was not among the two deleted, so describe on
        // topic2 must return exactly that binding.
        AclFilter describeAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"),
            new AclBindingFilter(ResourcePattern.to(topic2Resource).toFilter(), AccessControlEntryFilter.ANY));
        List<AclBinding> topic2Bindings = rbacRestApi.describeAcls(describeAclRequest).execute().body();
        assertEquals(Collections.singleton(aclBinding3), new HashSet<>(topic2Bindings));

        // A single ANY filter deletes whatever is left, which should be only aclBinding3, under
        // the key AclBindingFilter.ANY.
        deleteAclsRequest = new DeleteAclsRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), Collections.singleton(AclBindingFilter.ANY));
        deleteAclsResult = rbacRestApi.deleteAcls(deleteAclsRequest).execute().body();
        assertFalse(deleteAclsResult.resultMap.values().stream().anyMatch(r -> !r.success));
        assertEquals(Collections.singleton(aclBinding3), new HashSet<>(deleteAclsResult.resultMap.get(AclBindingFilter.ANY).aclBindings));

        // Leaves the store empty so that testAclAPI sees only its own bindings if it runs after
        // this test.
        assertTrue(allBindings().isEmpty());
    }


    // Helper functions

    /**
     * Helper function to fetch all ACL bindings from the Describe ACLs REST API
     *
     * @return A List of AclBinding objects that match the filter (in this case, all of them)
     */
    private List<AclBinding> allBindings() throws IOException {
        // AclBindingFilter.ANY in the stub cluster scope returns every binding there; the tests
        // call this helper to take a fresh snapshot after each change.
        AclFilter describeAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"), AclBindingFilter.ANY);
        return rbacRestApi.describeAcls(describeAclRequest).execute().body();
    }
}
