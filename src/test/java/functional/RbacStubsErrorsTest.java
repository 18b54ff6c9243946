/*
 * Functional tests that start one stubbed RBAC API application for the whole class and send it
 * HTTP requests with the Apache fluent client. They check that bad requests come back with the
 * right status code and a JSON error body with the expected type and message. setUpBeforeClass
 * starts the application and polls the role-names endpoint until it answers 200, so each test runs
 * against a server that is already answering. Request bodies are written with single quotes that
 * are swapped for double quotes before sending. Responses are read through
 * getStringFromHttpResponse and then deserialized into ErrorResponse or VisibilityResponse.
 */
package functional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import utils.MdsConfigUtil;
import utils.MdsJsonUtil;

@RunWith(DataProviderRunner.class)
public class RbacStubsErrorsTest {

  /**
   * JUnit creates this folder before the first test of the class and deletes it after the last
   * one.
   */
  @ClassRule
  public static final TemporaryFolder tempFolder = new TemporaryFolder();

  /**
   * Shared by every test: it is started once in setUpBeforeClass and stopped once in
   * tearDownAfterClass, so all tests hit the same running server and its state.
   */
  private static RbacApiApplication unit;

  /**
   * The string form of the enum constant for the 4xx family. The 404, 405 and 415 tests expect it
   * as ErrorResponse.type, while the 400 cases expect more specific type strings.
   */
  public static final String CLIENT_ERROR = Response.Status.Family.CLIENT_ERROR.toString();
  /**
   * Shared by the readiness probe and most tests. A POST with a valid scope returns 200 here, and
   * a GET is expected to return 405.
   */
  public static final String ROLE_NAMES_ENDPOINT =
      MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
          + "/security/1.0/lookup/principals/User:Bob/roleNames";
  public static final String validScopeStr;

  static {
    // After the quote swap this becomes {"clusters": {"kafka-cluster": "StubMetadataClusterId"}},
    // a scope with exactly one kafka-cluster entry, which the setup probe and the sanity checks
    // treat as valid.
    validScopeStr = "{ 'clusters' : {'kafka-cluster': 'StubMetadataClusterId' } }".replace("'", "\"");
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    unit = StubApplicationUtil.createStub();
    unit.start();

    // Polls for up to 30 seconds. A NoHttpResponseException while the server is still coming up is
    // ignored, and a failed status assertion is retried. The first 200 ends the wait; otherwise
    // the timeout fails the class setup and no test runs.
    Awaitility.given()
        .ignoreException(NoHttpResponseException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .untilAsserted(() -> {
          org.apache.http.client.fluent.Response res = Request.Post(ROLE_NAMES_ENDPOINT)
              .bodyString(validScopeStr, ContentType.APPLICATION_JSON)
              .execute();
          // returnResponse consumes the fluent response, so the status and entity must both be
          // taken from this one HttpResponse.
          HttpResponse httpResponse = res.returnResponse();
          int httpStatus = httpResponse.getStatusLine().getStatusCode();
          Assert.assertEquals(200, httpStatus);
        });
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Stops the instance started in setUpBeforeClass; without this the server would outlive the
    // test class.
    unit.stop();
  }


  /**
   * Sends a visibility request that names only a kafka-cluster. The response must still hold one
   * entry echoing "KID" with visible false and empty connect, schema-registry and ksql lists, so
   * the other cluster keys can be left out of the request.
   */
  @Test
  public void verify_SupportForOptionalClusterVisiblityRequestParams() throws Throwable {
    String visibilityRequest = "[ {'kafka-cluster': 'KID'} ]".replace("'", "\"");
    org.apache.http.client.fluent.Response res = Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
        + "/security/1.0/lookup/principals/User:Bob/visibility")
        .bodyString(visibilityRequest, ContentType.APPLICATION_JSON)
        .execute();

    String responseStr = getStringFromHttpResponse(res.returnResponse().getEntity());
    // The substring check fails with the raw body in view before deserialization is attempted.
    Assert.assertTrue(responseStr.contains("KID"));
    List<VisibilityResponse> vrs = MdsJsonUtil
        .deserializeJson(responseStr, new TypeReference<List<VisibilityResponse>>() {
        });
    Assert.assertNotNull(vrs);
    Assert.assertEquals(1, vrs.size());

    VisibilityResponse vr = vrs.get(0);
    // Reads the public fields of the deserialized response; kafkaCluster must be non-null here or
    // the test fails with a NullPointerException rather than an assertion.
    Assert.assertEquals("KID", vr.kafkaCluster.id);
    Assert.assertFalse(vr.kafkaCluster.visible);

    Assert.assertTrue(vr.connectClusters.isEmpty());
    Assert.assertTrue(vr.schemaRegistryClusters.isEmpty());
    Assert.assertTrue(vr.ksqlClusters.isEmpty());
  }


  /**
   * POSTs to a path that the application does not serve. Even this routing failure must come back
   * as a JSON ErrorResponse with status 404, the client-error type and a "Not Found" message.
   */
  @Test
  public void verifyError_NonExistentEndpoint() throws Throwable {
    String body = "[ {'pants': 'shoes'} ]".replace("'", "\"");
    org.apache.http.client.fluent.Response res = Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
        + "/security/1.0/pants")
        .bodyString(body, ContentType.APPLICATION_JSON)
        .execute();

    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(404, httpStatus);

    HttpEntity httpEntity = httpResponse.getEntity();
    // getContentType returns the Content-Type header, and the exact match means a charset
    // parameter on the header would fail this check.
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(404, errorResponse.status.intValue());
    Assert.assertEquals(CLIENT_ERROR, errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains("Not Found"));

  }

  /**
   * Uses GET on an endpoint that accepts POST. The expected 405 must also come back as a JSON
   * ErrorResponse with the client-error type.
   */
  @Test
  public void testA_405_Exception() throws Throwable {
    org.apache.http.client.fluent.Response res = Request.Get(ROLE_NAMES_ENDPOINT).execute();

    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(405, httpStatus);

    HttpEntity httpEntity = httpResponse.getEntity();
    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(405, errorResponse.status.intValue());
    Assert.assertEquals(CLIENT_ERROR, errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains("Method Not Allowed"));
  }


  @Test
  public void verifyError_JsonProcessingException() throws Throwable {

    // After the quote swap, "clusters" is followed by the bare string "kafka-cluster" and then a
    // stray colon. The server is expected to report this as JSON PROCESSING ERROR with a message
    // naming kafka-cluster.
    String inValidScope = "{ 'clusters' :   'kafka-cluster': 'StubMetadataClusterId' } }";
    inValidScope = inValidScope.replace("'", "\"");

    // Verify successful POST first
    org.apache.http.client.fluent.Response res = Request.Post(ROLE_NAMES_ENDPOINT)
        .bodyString(validScopeStr, ContentType.APPLICATION_JSON)
        .execute();
    // The 200 shows that the endpoint and the valid scope work, so the 400 that follows can come
    // only from the changed body.
    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(200, httpStatus);

    //Now test error
    org.apache.http.client.fluent.Response res1 = Request.Post(ROLE_NAMES_ENDPOINT)
        .bodyString(inValidScope, ContentType.APPLICATION_JSON)
        .execute();
    HttpResponse httpResponse1 = res1.returnResponse();
    int httpStatus1 = httpResponse1.getStatusLine().getStatusCode();
    Assert.assertEquals(400, httpStatus1);

    HttpEntity httpEntity = httpResponse1.getEntity();
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(400, errorResponse.status.intValue());
    // The type string must match exactly, which sets this case apart from the JSON PARSING ERROR
    // case below.
    Assert.assertEquals("JSON PROCESSING ERROR", errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains("kafka-cluster"));
  }

  @Test
  public void verifyError_JsonParseException() throws Throwable {

    // The comma between the "path" array and "clusters" is missing. This syntax error is expected
    // to give type JSON PARSING ERROR and a message containing "Unexpected character".
    String inValidScope = "{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } }";
    inValidScope = inValidScope.replace("'", "\"");

    org.apache.http.client.fluent.Response res = Request.Post(ROLE_NAMES_ENDPOINT)
        .bodyString(inValidScope, ContentType.APPLICATION_JSON)
        .execute();
    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(400, httpStatus);

    HttpEntity httpEntity = httpResponse.getEntity();
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(400, errorResponse.status.intValue());
    Assert.assertEquals("JSON PARSING ERROR", errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains("Unexpected character"));
  }

  @DataProvider
  public static Object[][] getInvalidScopes() {
    return new Object[][]{
        {"Scope has a Path", "path", "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'kafka-cluster': 'aaa' } }"},
        {"Scope has invalid cluster key", "invalid cluster key", "{ 'clusters' : { 'pants-cluster' : 'pants', 'kafka-cluster': 'aaa' } }"},
        {"Scope has empty string cluster value", "blank", "{ 'clusters' : { 'kafka-cluster': '' } }"},
        {"Scope has blank cluster value", "blank", "{ 'clusters' : { 'kafka-cluster': '  ' } }"},
        {"Scope has too many Clusters", "cluster id keys", "{ 'clusters' : { 'kafka-cluster': 'aaa', 'connect-cluster' : 'bbb', 'schema-registry-cluster' : 'ccc' } }"}
    };
  }

  @Test
  @UseDataProvider("getInvalidScopes")
  public void verifyError_InvalidScope_RoleNames(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {

    // Rows keep single quotes so the literals stay readable; the swap must happen before the body
    // is sent or the server receives invalid JSON.
    inValidScope = inValidScope.replace("'", "\"");

    org.apache.http.client.fluent.Response res = Request.Post(ROLE_NAMES_ENDPOINT)
        .bodyString(inValidScope, ContentType.APPLICATION_JSON)
        .execute();
    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(400, httpStatus);

    HttpEntity httpEntity = httpResponse.getEntity();
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(400, errorResponse.status.intValue());
    // Unlike the syntax-error cases, these bodies are well-formed JSON, so a semantic rejection is
    // expected with type INVALID REQUEST DATA.
    Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains(expectedInErrorMessage));
  }

  @Test
  @UseDataProvider("getInvalidScopes")
  public void verifyError_InvalidScope_AuthorizeCall(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {

    // The row's scope is spliced raw into the authorize body while it still has single quotes, and
    // the whole string is swapped at once afterwards. This way the scope and its surrounding
    // fields end up with double quotes together.
    String authorizeJavason = "{'userPrincipal': 'User:Bob', 'actions' : [ " +
        "{'scope' : " + inValidScope + "," +
        "'resourceName':'Topic-Clicks'," +
        "'resourceType':'Topic'," +
        "'operation': 'TopicRead'" +
        "} ]" +
        "}";
    authorizeJavason = authorizeJavason.replace("'", "\"");

    // The authorize call uses PUT. A bad scope nested inside an action must be rejected with the
    // same 400 and message as on the role-names endpoint.
    org.apache.http.client.fluent.Response res = Request.Put(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
        + "/security/1.0/authorize")
        .bodyString(authorizeJavason, ContentType.APPLICATION_JSON)
        .execute();
    HttpResponse httpResponse = res.returnResponse();

    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(400, httpStatus);

    HttpEntity httpEntity = httpResponse.getEntity();
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(400, errorResponse.status.intValue());
    Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains(expectedInErrorMessage));
  }

  @Test
  @UseDataProvider("getInvalidScopes")
  public void verifyError_InvalidScope_AddResourceBinding(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {


    // Builds an add-binding body around the row's scope with one literal topic pattern; as in the
    // authorize test, the quote swap follows the concatenation.
    String resourceRequestJavason = "{'scope' : " + inValidScope + "," +
        "'resourcePatterns' : [{   'name':'Topic-Clicks', " +
        " 'resourceType':'Topic', " +
        " 'patternType': 'LITERAL'" +
        "}] }";
    resourceRequestJavason = resourceRequestJavason.replace("'", "\"");

    // DeveloperRead is the role in the path; the bad scope in the body, not the role, is what the
    // assertions expect the server to reject.
    org.apache.http.client.fluent.Response res = Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
        + "/security/1.0/principals/User:Bob/roles/DeveloperRead/bindings")
        .bodyString(resourceRequestJavason, ContentType.APPLICATION_JSON)
        .execute();

    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(400, httpStatus);

    HttpEntity httpEntity = httpResponse.getEntity();
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(400, errorResponse.status.intValue());
    Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains(expectedInErrorMessage));
  }

  /**
   * Sends an empty JSON body to the add-role endpoint, whose path ends with a slash.
   */
  @Test
  public void verifyError_InvalidScope_AddRoleForPrincipal() throws Throwable {
    final org.apache.http.client.fluent.Response response = Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
        + "/security/1.0/principals/User:Bob/roles/DeveloperRead/")
        .bodyString("", ContentType.APPLICATION_JSON)
        .execute();

    Assert.assertNotNull(response);
    HttpResponse httpResponse = response.returnResponse();
    Assert.assertEquals(400, httpResponse.getStatusLine().getStatusCode());

    String responseStr = getStringFromHttpResponse(httpResponse.getEntity());
    // Only a substring of the raw body is checked, because this response is not deserialized into
    // ErrorResponse.
    Assert.assertTrue(responseStr
        .contains("Invalid Scope : scope should be included in the request body"));
  }

  @Test
  public void verifyError_415_InvalidContentTypeException() throws Throwable {

    // Verify successful POST first
    org.apache.http.client.fluent.Response res = Request.Post(ROLE_NAMES_ENDPOINT)
        .bodyString(validScopeStr, ContentType.APPLICATION_JSON)
        .execute();
    HttpResponse httpResponse = res.returnResponse();
    int httpStatus = httpResponse.getStatusLine().getStatusCode();
    Assert.assertEquals(200, httpStatus);

    // Now change the content type and verify error
    String xmlScope = "<clusters><kafka-cluster>StubMetadataClusterId</kafka-cluster></clusters> ";

    org.apache.http.client.fluent.Response res1 = Request.Post(ROLE_NAMES_ENDPOINT)
        .bodyString(xmlScope, ContentType.APPLICATION_XML)
        .execute();
    HttpResponse httpResponse1 = res1.returnResponse();
    int httpStatus1 = httpResponse1.getStatusLine().getStatusCode();
    Assert.assertEquals(415, httpStatus1);

    HttpEntity httpEntity = httpResponse1.getEntity();
    String returnedContentType = httpEntity.getContentType().getValue();
    Assert.assertEquals("application/json", returnedContentType);

    String responseStr = getStringFromHttpResponse(httpEntity);
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr,
        new TypeReference<ErrorResponse>() {
        });
    Assert.assertEquals(415, errorResponse.status.intValue());
    Assert.assertEquals(CLIENT_ERROR, errorResponse.type);
    Assert.assertTrue(errorResponse.message.contains("Unsupported Media Type"));
  }

  /**
   * Returns null for a null entity, which the tests would then hit as a NullPointerException at
   * their contains or deserialize step. The body is decoded with the platform default charset
   * because InputStreamReader gets no charset. Lines are joined with the platform line separator,
   * so original line endings are replaced and a trailing newline is dropped; for example
   * "a\r\nb\n" becomes "a", separator, "b".
   */
  public static String getStringFromHttpResponse(HttpEntity entity) throws IOException {
    if (entity == null) {
      return null;
    }

    String responseStr;
    InputStream inputStream = entity.getContent();
    // Closing the reader also closes the entity's stream, so each entity can be read only once
    // through this method.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
      responseStr = br.lines()
          .collect(Collectors.joining(System.lineSeparator()));
    }

    return responseStr;
  }
}
