/*
 * Exercises a cluster configured by hashWithTokens. One class-wide RbacClusters is started, and
 * TEST_USER is made ResourceOwner of the literal topic TestTopic. Two tests configure a
 * RestAuthorizer with basic credentials and ask it about Write on TestTopic and on SensitiveTopic.
 * With the right password the answers are ALLOWED then DENIED; with a wrong one a RuntimeException
 * is expected. A third test logs in over REST, asks for a token, and uses it for a SASL
 * OAUTHBEARER producer on the TOKEN listener that writes to TestTopic. All three tests share the
 * one cluster and its single role binding.
 */
package integration.rbacapi.configuration;

import integration.rbacapi.kafka.MdsKafkaTokenIntegrationTest;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;

@Category(IntegrationTest.class)
public class HashLoginIntegrationTest {

  private static final String BROKER_USER = "kafka";

  /**
   * Taken from KafkaConfigSetupHelper, the same class that builds the cluster config in setUp.
   */
  private static final String TEST_USER = KafkaConfigSetupHelper.DEFAULT_HASH_USER;
  private static final String TEST_PASSWORD = KafkaConfigSetupHelper.DEFAULT_HASH_PASSWORD;

  private static RbacClusters rbacClusters;

  private static final KafkaPrincipal clientPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, TEST_USER);

  @BeforeClass
  public static void setUp() throws Exception {

    RbacClusters.Config config = KafkaConfigSetupHelper.hashWithTokens(BROKER_USER);
    rbacClusters = new RbacClusters(config);
    // The grant covers only the literal name TestTopic, which is why SensitiveTopic is denied
    // later and why the producer test writes to TestTopic.
    rbacClusters.assignRole("User",
        TEST_USER,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL))
    );
  }

  @AfterClass
  public static void tearDown() {
    try {
      // This is null when setUp failed before the cluster was built; the finally block still
      // clears security configs and checks threads.
      if (rbacClusters != null)
        rbacClusters.shutdown();
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  /**
   * "Happy Path" test for HASH_LOGIN Authentication.
   */

  @Test
  public void testRestAuthorizer_HappyAuthentication() throws Exception {
    verifyRestAuthorizerAuthentication(TEST_PASSWORD);
  }

  @Test(expected = RuntimeException.class)
  public void testRestAuthorizer_InvalidAuthentication() throws Exception {
    // The exception may come from configure or from authorize; either satisfies the expected
    // RuntimeException.
    verifyRestAuthorizerAuthentication("invalid");
  }

  @Test
  public void testTokensWithKafka() throws Exception {

    RbacRestApi rbacRestApi = RbacRetrofitFactory.build(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER, TEST_USER, TEST_PASSWORD);
    // The token is issued over REST with basic auth as TEST_USER, so the Kafka login below needs
    // no password.
    String token = rbacRestApi.issueToken().execute().body().authenticationToken();

    Properties clientProps = new Properties();
    clientProps.setProperty("bootstrap.servers", rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    clientProps.setProperty("security.protocol", "SASL_PLAINTEXT");
    clientProps.setProperty("sasl.mechanism", "OAUTHBEARER");
    clientProps.setProperty("key.serializer", StringSerializer.class.getName());
    clientProps.setProperty("value.serializer", StringSerializer.class.getName());
    // The JAAS options carry the issued token and the REST URL; the login callback handler is set
    // on the next property.
    clientProps.setProperty("sasl.jaas.config","org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule "
        + "required "
        + " authenticationToken=\"" + token + "\" "
        + "metadataServerUrls=\"" + MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "\";");
    clientProps.setProperty("sasl.login.callback.handler.class", TokenBearerLoginCallbackHandler.class.getName());
    MdsKafkaTokenIntegrationTest.verifyProduce(clientProps, "TestTopic");

  }

  private void verifyRestAuthorizerAuthentication(String password) throws Exception {
    try (RestAuthorizer restAuthorizer = createRestAuthorizer(password)) {

      Action testTopic = new Action(
          Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()),
          new ResourceType("Topic"),
          "TestTopic",
          new Operation("Write")
      );
      Action sensitiveTestTopic = new Action(
          Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()),
          new ResourceType("Topic"),
          "SensitiveTopic",
          new Operation("Write")
      );
      // Results are read by position: index 0 answers the TestTopic action and index 1 the
      // SensitiveTopic action, in the order of the list passed in.
      List<AuthorizeResult> result = restAuthorizer.authorize(clientPrincipal, "", Arrays.asList(testTopic, sensitiveTestTopic));
      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  private RestAuthorizer createRestAuthorizer(String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
    // Basic auth with user info: the user:password pair is built from TEST_USER and the given
    // password, so the bad password "invalid" gives TEST_USER followed by ":invalid".
    configs.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", TEST_USER, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider", BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

}
