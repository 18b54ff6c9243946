/*
 * Starts one stub RBAC API server for the whole class and runs two HTTP smoke tests against it
 * through a Retrofit client. The server is given a "listeners" entry but no "port" entry, so the
 * tests pass only if it binds from the listener URL alone. The client and the listener must use
 * the same port, 9090, or every request fails to connect. Both tests share the server started in
 * setUpBeforeClass, and tearDownAfterClass stops it once they have run.
 */
package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import retrofit2.Response;

/**
 * A smoke test to verify that the server is configured to start even if "port" config is absent.
 *
 */
public class ServerPortConfigTest {

  @ClassRule
  public final static TemporaryFolder tempFolder = new TemporaryFolder();
  private static RbacApiApplication unit;

  /**
   * The client is built once and reused by both tests; its base URL must match the listener set in
   * setUpBeforeClass.
   */
  private static RbacRestApi rbacRestApi = RbacRetrofitFactory.build("http://localhost:9090");


  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    // This is the only network setting added to the default params, so no "port" key reaches the
    // config.
    params.put("listeners", "http://0.0.0.0:9090");
    unit = StubApplicationUtil.createStub(params);
    unit.start();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Stopping the server frees port 9090 for any later test class that binds to it.
    unit.stop();
  }

  @Test
  public void rolesSmokeTest() throws IOException {
    // Only the status code is checked, not the roles returned; 200 shows the roles endpoint
    // answered over the configured listener.
    Response<?> response = rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void authorizeSmokeTest() throws IOException {
    String testUserPrincipal = "User:Bob";
    // One action is sent, so exactly one result is expected back, at index 0.
    List<Action> testActions = Collections.singletonList(new Action(Scope.kafkaClusterScope("scopeA"), new ResourceType("Cluster"), "Topic-Clicks", new Operation("Read")));
    // body() yields the decoded list only for a successful response, which is why the null check
    // follows.
    List<AuthorizeResult> resultList = rbacRestApi.authorize(new AuthorizeRequest(testUserPrincipal, testActions)).execute().body();
    Assert.assertNotNull(resultList);
    Assert.assertEquals(1, resultList.size());
    // ALLOWED comes from the stub authorizer that createStub wires in, not from any role binding
    // for this principal.
    Assert.assertEquals(AuthorizeResult.ALLOWED, resultList.get(0));
  }
}
