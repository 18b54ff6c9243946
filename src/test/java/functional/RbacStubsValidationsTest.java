package functional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import retrofit2.Response;

import utils.MdsJsonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Set of functional tests for various API endpoints that require our Stub Application.
 * (See {@link StubApplicationUtil} for more information).
 *
 * <p>Confirm that each endpoint returns HTTP 400 on invalid data provide in the request.
 *
 * <p>The plan for each method is data from the primary StubApplication need to be slightly
 * mutate such that some of the data passes validation and some data does not.
 *
 * <p>Assertions:
 * <ul>
 *     <li>HTTP response code is 400</li>
 *     <li>User-facing error message contains the expected wording.</li>
 * </ul>
 */
public class RbacStubsValidationsTest {

    private static RbacApiApplication unit;
    /**
     * Built when the class loads, before the stub starts. The port must match the listener set in
     * setUpBeforeClass.
     */
    private static RbacRestApi rbacRestApi = RbacRetrofitFactory.build("http://localhost:9090");

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Starts from the stub defaults and overrides only the listener.
        Map<String, String> params = StubApplicationUtil.getDefaultParams();
        // Must stay in step with the client URL above (port 9090).
        params.put("listeners", "http://0.0.0.0:9090");
        unit = StubApplicationUtil.createStub(params);
        unit.start();
    }


    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        unit.stop();
    }


    /**
     * Verify that when we have an invalid principal we see the correct user-facing error.
     *
     * <p>Given:
     *
     * <ul>
     *     <li>Invalid principal (Bob instead of valid User:Bob)</li>
     * </ul>
     *
     * <p>Expect:
     *
     * <ul>
     *     <li>HTTP response code 400</li>
     *     <li>Information about invalid principal</li>
     * </ul>
     */
    @Test
    public void verifyError_InvalidPrincipal_AddRoleForPrincipal() throws Throwable {
        // Given
        Response response = rbacRestApi.addClusterRoleForPrincipal("Bob", "DeveloperRead", Scope.kafkaClusterScope("StubMetadataClusterId")).execute();

        // Expect
        assertNotNull(response);
        // On a non-2xx status Retrofit leaves body() null. The error JSON is read from
        // errorBody(), which can be read only once.
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        // A substring match, so the message may carry further detail, such as the offending value.
        assertTrue(errorResponse.message.contains("Invalid principal"));
    }


    /**
     * Given an invalid role for the Retrofit API call, verify that we get
     * a 400 response with a useful error message.
     */
    @Test
    public void verifyError_InvalidRole_AddRoleForPrincipal() throws Throwable {
        // Given
        Response response = rbacRestApi.addClusterRoleForPrincipal("User:Bob", "Developer", Scope.kafkaClusterScope("StubMetadataClusterId")).execute();

        // Expect
        assertNotNull(response);
        // "Developer" is not a role name, while the principal and scope are valid. The role is the
        // only invalid part.
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        assertTrue(errorResponse.message.contains("Invalid role name"));
    }


    /**
     * Verify that when given an invalid RESOURCE Type, our REST API returns
     * a 400 response with a user-facing message.
     */
    @Test
    public void verifyError_InvalidResourceType_AddResourceBinding() throws Throwable {
        // Given
        List<ResourcePattern> rps;
        // A valid role and principal are paired with an unknown resource type, so only the type
        // check can fail.
        rps = Lists.newArrayList(new ResourcePattern("InvalidResourceType", "*", PatternType.PREFIXED));
        ResourcesRequest resourcesRequest = new ResourcesRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), rps);
        Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead", resourcesRequest).execute();

        // Expect
        assertNotNull(response);
        // Expected as a validation error, not as a server failure.
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        assertTrue(errorResponse.message.contains("Invalid resource type"));

    }


    /**
     * Verify scope of resource type to ensure custom error handling of that is happening correctly.
     *
     * <p>Given:
     *  <ul>
     *      <li>Pattern type LITERAL</li>
     *      <li>Role name of DeveloperWrite</li>
     *      <li>Resource type of KsqlCluster</li>
     *  </ul>
     *
     * <p>Expect:
     *  <ul>
     *      <li>Fail cause of wrong scope</li>
     *      <li>HTTP response code 400</li>
     *      <li>Error message contains invalid scope resource type binding</li>
     *  </ul>
     */
    @Test
    public void verifyError_InvalidScopeResourceType_AddResourceBinding() throws Throwable {
        // Given
        List<ResourcePattern> rps;
        // Principal, role and cluster scope are valid here. Only the KsqlCluster type in a Kafka
        // cluster scope is expected to fail.
        rps = Lists.newArrayList(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL));
        ResourcesRequest resourcesRequest = new ResourcesRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), rps);
        Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperWrite", resourcesRequest).execute();

        // Expect
        assertNotNull(response);
        assertEquals(400L, response.code());
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        // The message differs from "Invalid resource type" because the type exists but does not
        // fit the scope.
        assertTrue(errorResponse.message.contains("Invalid scope resource type binding"));

    }


    /**
     * Verify that when given an invalid RESOURCE Type, our REST API returns
     * a 400 response with a user-facing message.
     */
    @Test
    public void verifyError_InvalidResourceType_Authorize() throws Throwable {
        // Given
        Action action = new Action(Scope.kafkaClusterScope("StubMetadataClusterId"), new ResourceType("InvalidResourceType"), "*", new Operation("Alter"));
        // The bad resource type is checked on the authorize endpoint as well as on role binding.
        AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:Bob", Lists.newArrayList(action));
        Response response = rbacRestApi.authorize(authorizeRequest).execute();

        // Expect
        assertNotNull(response);
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        assertTrue(errorResponse.message.contains("Invalid resource type"));

    }


    /**
     * Verify that an unknown operation yields a 400 response with a user-facing message.
     */
    @Test
    public void verifyError_InvalidOperation_Authorize() throws Throwable {
        // Given
        Action action = new Action(Scope.kafkaClusterScope("StubMetadataClusterId"), new ResourceType("Topic"), "*", new Operation("No Such Operation"));
        // An operation name with spaces that is not a known operation. The resource type Topic is
        // valid.
        AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:Bob", Lists.newArrayList(action));
        Response response = rbacRestApi.authorize(authorizeRequest).execute();

        // Expect
        assertNotNull(response);
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        assertTrue(errorResponse.message.contains("Invalid operation"));

    }


    @Test
    public void verifyError_InvalidRoleResourceType_AddResourceBinding() throws Throwable {
        // Given
        List<ResourcePattern> rps;
        // ControlCenterBrokerMetrics is paired with DeveloperRead. The expected error is that this
        // role and resource type do not bind together.
        rps = Lists.newArrayList(new ResourcePattern("ControlCenterBrokerMetrics", "*", PatternType.PREFIXED));
        ResourcesRequest resourcesRequest = new ResourcesRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), rps);
        Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead", resourcesRequest).execute();

        // Expect
        assertNotNull(response);
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        assertTrue(errorResponse.message.contains("Invalid role resource type binding"));

    }


    /**
     * Verify resource pattern type error propagation.
     *
     * <p>Given:
     *  <ul>
     *      <li>Pattern type MATCH</li>
     *      <li>Role name of DeveloperRead</li>
     *      <li>Resource type of Topic</li>
     *      <li>Cluster ID of StubMetadataClusterId</li>
     *  </ul>
     *
     * <p>Expect:
     *  <ul>
     *      <li>Fail cause of wrong pattern type</li>
     *      <li>HTTP response code 400</li>
     *      <li>Error message contains invalid pattern type</li>
     *  </ul>
     */
    @Test
    public void verifyError_InvalidPatternType_AddResourceBinding() throws Throwable {
        // Given
        List<ResourcePattern> rps;
        // In Kafka, MATCH is a filter-only pattern type, so it cannot be stored in a binding.
        rps = Lists.newArrayList(new ResourcePattern("Topic", "*", PatternType.MATCH));
        ResourcesRequest resourcesRequest = new ResourcesRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), rps);
        Response response = rbacRestApi.addRoleResourcesForPrincipal("User:Bob", "DeveloperRead", resourcesRequest).execute();

        // Expect
        assertNotNull(response);
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        assertTrue(errorResponse.message.contains("Invalid pattern type"));

    }


    /**
     * Verify custom error message on invalid Cluster IDs
     *
     * <p>Given:
     *  <ul>
     *      <li>Root Scope (no cluster IDs)</li>
     *  </ul>
     *
     * <p>Expect:
     *  <ul>
     *      <li>Fail cause of incorrect Cluster ID format</li>
     *      <li>HTTP response code 400</li>
     *      <li>Error message contains invalid cluster IDs</li>
     *  </ul>
     */
    @Test
    public void verifyError_InvalidClusterIds_AddRoleForPrincipal() throws Throwable {
        // Given
        Response response = rbacRestApi.addClusterRoleForPrincipal("User:Bob", "DeveloperRead", Scope.ROOT_SCOPE).execute();

        // Expect
        assertNotNull(response);
        // ROOT_SCOPE carries no cluster ids, which fails the one-or-two cluster id rule.
        assertEquals(400L, response.code());
        // The REST endpoint should return a custom Error Response that contains a user-facing message
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
        });
        // The whole message text is matched, so any change to its wording on the server breaks
        // this test.
        assertTrue(errorResponse.message.contains("Invalid Scope : clusters should contain one or two cluster id keys"));

    }

}
