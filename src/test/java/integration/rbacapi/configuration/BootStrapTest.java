/*
 * Checks two ways of giving alice the UserAdmin role on the scope built from the metadata cluster
 * id, then confirms it by having alice read her own role names over REST. The LDAP server and both
 * REST clients are set up once for the class. Each test starts and shuts down its own
 * RbacClusters, so the clients, which are built before any cluster exists, are only used while a
 * test's cluster is running. The two tests differ in the name passed to justLDAP. They also differ
 * in whether the role is assigned directly on the clusters or through a REST call made as mds.
 */
package integration.rbacapi.configuration;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import retrofit2.Response;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.ScopeBuilder;

@Category(IntegrationTest.class)
public class BootStrapTest {

  private static final String MDS_USER = "mds";
  private static final String ALICE_USER = "alice";
  private static final String ADMINS_GROUP = "admins_group";

  private static LdapServer ldapServer;
  private static RbacRestApi mdsApiClient;
  private static RbacRestApi aliceApiClient;

  @BeforeClass
  public static void setUp() {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    LdapCrud ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUser(MDS_USER);
    ldapCrud.createUser(ALICE_USER);
    // alice only gets the group membership here; her UserAdmin role comes from each test, not from
    // LDAP.
    ldapCrud.addUserToGroup(ALICE_USER, ADMINS_GROUP);

    // Each client logs in with its user name as both user and password.
    mdsApiClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        MDS_USER, MDS_USER
    );
    aliceApiClient = RbacRetrofitFactory.build(
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER,
        ALICE_USER, ALICE_USER
    );
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
  }

  @Test
  public void backdoorBoostrapSetup() throws Throwable {
    RbacClusters.Config rbacConfig = KafkaConfigSetupHelper.justLDAP("does_not_matter");
    RbacClusters rbacClusters = new RbacClusters(rbacConfig);
    Scope mdsScope = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();
    try {
      // The role is assigned directly on the clusters, not through REST, so no principal needs the
      // right to grant it.
      rbacClusters.assignRole("User", ALICE_USER, "UserAdmin", mdsScope, Collections.emptySet());

      List<String> aliceRoleNames = aliceApiClient.getRoleNamesForPrincipal("User:" + ALICE_USER, mdsScope).execute().body();
      Assert.assertTrue(aliceRoleNames.contains("UserAdmin"));
    } finally {
      rbacClusters.shutdown();
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void realBootstrap() throws Throwable {
    RbacClusters.Config rbacConfig = KafkaConfigSetupHelper.justLDAP(MDS_USER);
    RbacClusters rbacClusters = new RbacClusters(rbacConfig);
    Scope mdsScope = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();
    try {
      // No role is given to mds in this test, so this call succeeding depends on the config built
      // from MDS_USER.
      Response response = mdsApiClient.addClusterRoleForPrincipal("User:" + ALICE_USER, "UserAdmin", mdsScope).execute();
      Assert.assertTrue(response.isSuccessful());

      List<String> aliceRoleNames = aliceApiClient.getRoleNamesForPrincipal("User:" + ALICE_USER, mdsScope).execute().body();
      Assert.assertTrue(aliceRoleNames.contains("UserAdmin"));
    } finally {
      rbacClusters.shutdown();
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

}
