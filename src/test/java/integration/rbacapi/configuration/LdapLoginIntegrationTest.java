/*
 * Checks that a RestAuthorizer using basic auth can log in as LDAP users under two cluster
 * configs: the one built by justLDAP, and the same config with ldap.user.password.attribute set to
 * userPassword. Each test starts its own RbacClusters, while the LDAP server lives for the whole
 * class. For each config it creates one user with a plaintext password and one with an MD5-hashed
 * password, and grants each of them ResourceOwner on TestTopic. It then expects Write on TestTopic
 * to be allowed and Write on SensitiveTopic to be denied. It also expects a wrong or empty
 * password to fail with HTTP 401.
 */
package integration.rbacapi.configuration;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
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

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.TestStabilityUtil;

/**
 * LDAP-related tests.  Verifies that both bind and pw-search modes are supported.
 */
@Category(IntegrationTest.class)
public class LdapLoginIntegrationTest {

  private static final String BROKER_USER = "kafka";
  private static final LdapCrud ldapCrud = new ExampleComLdapCrud();
  private static LdapServer ldapServer;

  /**
   * Set by each test and shut down in tearDown; it stays null if a test fails before creating it,
   * which tearDown checks.
   */
  private RbacClusters rbacClusters;

  @BeforeClass
  public static void setupClass() throws Exception {
    // Started with no users and kept for the class, so users created by one test remain during the
    // next; that is why each user name carries a unique number.
    ldapServer = LdapServer.defaultServerNoUsers().start();
  }

  @AfterClass
  public static void teardownClass() {
    ldapServer.stop();
  }

  @After
  public void tearDown() {
    try {
      if (rbacClusters != null)
        rbacClusters.shutdown();
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  /**
   * Verifies that users can authenticate to LDAP with basic auth in "bind" mode, both with a
   * plaintext password and with an MD5 hashed password stored in LDAP.
   */
  @Test
  public void testLdapAuthenticationUsingBind() throws Exception {
    // Verify Default LDAP Authentication using "bind"

    RbacClusters.Config config = KafkaConfigSetupHelper.justLDAP(BROKER_USER);

    rbacClusters = new RbacClusters(config);

    // User uses plaintext password
    int testUserNumber = TestStabilityUtil.getUniqueInteger();
    // For example, number 7 gives user testUser-7 with password testUser-7-password.
    String testUser = "testUser-"+testUserNumber;
    String testPassword = testUser + "-password";

    ldapCrud.createUser(testUser, testPassword);

    // Without this grant the ALLOWED check on TestTopic would fail; the grant is per user, so the
    // second user needs its own.
    rbacClusters.assignRole("User", testUser, "ResourceOwner", rbacClusters.kafkaClusterId(),
         Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(testUser, testPassword);
    verifyBadPasswordFailure(testUser, "invalid", "with an invalid password");
    // An empty password is checked separately from a wrong one; both must give 401.
    verifyBadPasswordFailure(testUser, "", "with an empty string password");

    // User uses local MD5 encrypted password
    testUserNumber = TestStabilityUtil.getUniqueInteger();
    testUser = "testUser-"+testUserNumber;
    testPassword = testUser + "-password";

    // LDAP receives only the {MD5} form, while the client still sends the plain password, so the
    // login succeeds only if the server compares against the hash.
    String encryptedTestPassword = encryptLdapPassword(testPassword);
    ldapCrud.createUser(testUser, encryptedTestPassword);

    rbacClusters.assignRole("User", testUser, "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(testUser, testPassword);
    verifyBadPasswordFailure(testUser, "invalid", "with an invalid password");
    verifyBadPasswordFailure(testUser, "", "with an empty string password");

  }

  @Test
  public void testLdapAuthenticationUsingPasswordSearch() throws Exception {
    // Verify LDAP Authentication using "pw-search"
    //
    // Note: setting ldap.user.password.attribute makes the MDS fetch the stored password from
    // LDAP and match it locally.

    RbacClusters.Config config = KafkaConfigSetupHelper.justLDAP(BROKER_USER).
        overrideMetadataBrokerConfig("ldap.user.password.attribute", "userPassword");
    // The override goes into the metadata broker config before the clusters start, so it applies
    // from the first login.
    rbacClusters = new RbacClusters(config);

    // User uses plaintext password
    int testUserNumber = TestStabilityUtil.getUniqueInteger();
    String testUser = "testUser-"+testUserNumber;
    String testPassword = testUser + "-password";

    ldapCrud.createUser(testUser, testPassword);

    rbacClusters.assignRole("User", testUser, "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(testUser, testPassword);
    verifyBadPasswordFailure(testUser, "invalid", "with an invalid password");
    verifyBadPasswordFailure(testUser, "", "with an empty string password");

    // User uses encrypted password
    testUserNumber = TestStabilityUtil.getUniqueInteger();
    testUser = "testUser-"+testUserNumber;
    testPassword = testUser + "-password";

    String encryptedTestPassword = encryptLdapPassword(testPassword);
    ldapCrud.createUser(testUser, encryptedTestPassword);

    rbacClusters.assignRole("User", testUser, "ResourceOwner", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));

    verifyClientAuthentication(testUser, testPassword);
    verifyBadPasswordFailure(testUser, "invalid", "with an invalid password");
    verifyBadPasswordFailure(testUser, "", "with an empty string password");
  }

  private void verifyClientAuthentication(String username, String goodPassword) throws Exception {

    // Try-with-resources closes the authorizer even when an assertion fails.
    try (RestAuthorizer restAuthorizer = createClient(username, goodPassword)) {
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
      // Results line up with the list of actions: index 0 is for TestTopic and index 1 for
      // SensitiveTopic.
      List<AuthorizeResult> result = restAuthorizer.authorize(
          new KafkaPrincipal("User", username),
          "",
          Arrays.asList(testTopic, sensitiveTestTopic)
      );
      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  private static void verifyBadPasswordFailure(String username, String badPassword, String failReason) {
    try {
      // configure in createClient is expected to reach the server and throw here; returning
      // normally means the bad password was accepted.
      createClient(username, badPassword);
      // Assert.fail throws an AssertionError, an Error rather than an Exception, so neither catch
      // below swallows it.
      Assert.fail("Should not have been able to create a RestAuthorizer with : " + failReason);
    } catch (RuntimeException e) {
      Throwable cause = e.getCause();
      // The failure is wrapped: the RuntimeException's cause must be a RestClientException
      // carrying code 401, and a null cause fails the instanceof check.
      Assert.assertTrue(cause instanceof RestClientException);
      RestClientException restException = (RestClientException) cause;
      Assert.assertEquals(401, restException.errorCode());
    } catch (Exception e) {
      // Reached only by checked exceptions, since RuntimeException is caught first.
      Assert.fail("Unexpected exception thrown from RestAuthorizer of type:" + e.getClass().getSimpleName());
    }
  }

  private static RestAuthorizer createClient(String username, String password) {

    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls", MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
    configs.put("confluent.metadata.http.auth.credentials.provider", BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    // Credentials go as one user:password string, for example testUser-7:testUser-7-password, or
    // testUser-7: for the empty password.
    configs.put("confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", username, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider", BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

  private static String encryptLdapPassword(String password) throws Exception {
    // MD5 yields a 16-byte digest, which Base64 turns into 24 characters ending in two padding
    // characters; with the {MD5} prefix the stored value is 29 characters.
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
    // The {MD5} prefix names the hash scheme in the stored userPassword value.
    return "{MD5}" + DatatypeConverter.printBase64Binary(digest);
  }

}
