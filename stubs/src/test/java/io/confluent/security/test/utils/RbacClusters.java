// Stand-in for Confluent's RBAC test clusters (not published): a metadata cluster running the MDS
// and a Kafka cluster whose brokers use it, on the stand-in brokers of this project.
package io.confluent.security.test.utils;

import io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.test.TestUtils;

/**
 * A metadata cluster of one broker that runs the MDS on http://localhost:8090 (unless the config
 * overrides its listeners) and a Kafka cluster of one broker that names the metadata cluster.
 * Both use the Confluent authorizer, with the broker user as super user.
 */
public class RbacClusters {

  private static final long WRITE_TIMEOUT_SECONDS = 30;

  public final EmbeddedKafkaCluster metadataCluster;
  public final EmbeddedKafkaCluster kafkaCluster;
  private final Config config;
  private LdapServer ldapServer;

  public RbacClusters(Config config) throws Exception {
    this.config = config;
    metadataCluster = new EmbeddedKafkaCluster();
    kafkaCluster = new EmbeddedKafkaCluster();
    try {
      if (config.ldapGroups) {
        ldapServer = LdapServer.defaultServerNoUsers().start();
      }
      metadataCluster.startZooKeeper();
      kafkaCluster.startZooKeeper();
      seedAcls(metadataCluster, config.metadataBrokerAcls);
      seedAcls(kafkaCluster, config.brokerAcls);
      metadataCluster.startBrokers(1, metadataBrokerProps());
      kafkaCluster.startBrokers(1, brokerProps());
    } catch (Exception e) {
      shutdown();
      throw e;
    }
  }

  public String metadataClusterId() {
    return metadataCluster.clusterId();
  }

  public String kafkaClusterId() {
    return kafkaCluster.clusterId();
  }

  public void assignRole(String principalType, String userName, String role, String clusterId,
                         Set<ResourcePattern> resources) throws Exception {
    assignRole(principalType, userName, role, Scope.kafkaClusterScope(clusterId), resources);
  }

  /** Binds the role to the principal through the MDS's auth store. */
  public void assignRole(String principalType, String userName, String role, Scope scope,
                         Set<ResourcePattern> resources) throws Exception {
    KafkaPrincipal principal = new KafkaPrincipal(principalType, userName);
    AuthWriter writer = authStore().writer();
    if (resources.isEmpty()) {
      writer.addClusterRoleBinding(principal, role, scope).toCompletableFuture()
          .get(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } else {
      writer.addResourceRoleBinding(principal, role, scope, resources).toCompletableFuture()
          .get(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
  }

  /**
   * Adds the user to the group in the LDAP server of {@link Config#withLdapGroups()}, and waits
   * until the MDS has read it, after which the user's group roles apply.
   */
  public void updateUserGroup(String userName, String group) throws Exception {
    new ExampleComLdapCrud().addUserToGroup(userName, group);
    KafkaPrincipal user = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, userName);
    KafkaPrincipal groupPrincipal = new KafkaPrincipal("Group", group);
    TestUtils.waitForCondition(() -> authStore().authCache().groups(user).contains(groupPrincipal),
        "The MDS did not read the group " + group + " of " + userName);
  }

  public KafkaTestUtils.ClientBuilder clientBuilder(String user) {
    return clientBuilder(kafkaCluster, user);
  }

  public KafkaTestUtils.ClientBuilder mdsClientBuilder(String user) {
    return clientBuilder(metadataCluster, user);
  }

  public void shutdown() {
    kafkaCluster.shutdown();
    metadataCluster.shutdown();
    if (ldapServer != null) {
      ldapServer.stop();
    }
  }

  private AuthStore authStore() {
    return ((ConfluentServerAuthorizer) metadataCluster.brokers().get(0).authorizer().get()).authStore();
  }

  private KafkaTestUtils.ClientBuilder clientBuilder(EmbeddedKafkaCluster cluster, String user) {
    String jaasConfig = String.format(
        "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"%s\" password=\"%s\";",
        user, config.password(user));
    return new KafkaTestUtils.ClientBuilder(cluster.bootstrapServers(), SecurityProtocol.SASL_PLAINTEXT,
        "PLAIN", jaasConfig);
  }

  private Properties metadataBrokerProps() {
    Properties props = commonProps();
    props.put(ConfluentServerAuthorizer.METADATA_LISTENERS_CONFIG, "http://0.0.0.0:8090");
    props.put("confluent.metadata.server.advertised.listeners", "http://localhost:8090");
    if (config.ldapGroups) {
      props.put("ldap.java.naming.provider.url", "ldap://localhost:8389/dc=example,dc=com");
      props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
      props.put("ldap.java.naming.security.credentials", "secret");
      props.put("ldap.java.naming.security.authentication", "simple");
      props.put("ldap.refresh.interval.ms", "100");
      props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
    }
    props.putAll(config.metadataBrokerOverrides);
    return props;
  }

  private Properties brokerProps() {
    Properties props = commonProps();
    props.put(ConfluentServerAuthorizer.METADATA_BOOTSTRAP_SERVERS_CONFIG, metadataCluster.bootstrapServers());
    if (config.tokenPublicKeyPath != null) {
      props.put("listeners", "PLAINTEXT://localhost:0,TOKEN://localhost:0");
      props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,TOKEN:SASL_PLAINTEXT");
      props.put("listener.name.token.sasl.enabled.mechanisms", "OAUTHBEARER");
      props.put("listener.name.token.oauthbearer.sasl.jaas.config",
          "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required publicKeyPath=\""
              + config.tokenPublicKeyPath + "\";");
    }
    props.putAll(config.brokerOverrides);
    return props;
  }

  private Properties commonProps() {
    Properties props = new Properties();
    props.put("authorizer.class.name", ConfluentServerAuthorizer.class.getName());
    props.put(ConfluentServerAuthorizer.SUPER_USERS_CONFIG, "User:" + config.brokerUser);
    return props;
  }

  private static void seedAcls(EmbeddedKafkaCluster cluster, List<AclBinding> acls) {
    if (acls.isEmpty()) {
      return;
    }
    AclAuthorizer aclAuthorizer = new AclAuthorizer();
    try {
      aclAuthorizer.configure(Collections.singletonMap(KafkaConfig.ZkConnectProp(), cluster.zkConnect()));
      aclAuthorizer.createAcls(null, acls);
    } finally {
      Utils.closeQuietly(aclAuthorizer, "aclAuthorizer");
    }
  }

  /** What the clusters run with: users, ACLs in ZooKeeper, config overrides, token login. */
  public static class Config {
    private final Properties metadataBrokerOverrides = new Properties();
    private final Properties brokerOverrides = new Properties();
    private final Map<String, String> userPasswords = new HashMap<>();
    private final List<AclBinding> metadataBrokerAcls = new ArrayList<>();
    private final List<AclBinding> brokerAcls = new ArrayList<>();
    private String brokerUser;
    private String tokenPublicKeyPath;
    private boolean ldapGroups;

    /** The broker user, a super user, and the other users of the clusters. */
    public Config users(String brokerUser, List<String> otherUsers) {
      this.brokerUser = brokerUser;
      userPasswords.put(brokerUser, brokerUser + "-secret");
      otherUsers.forEach(user -> userPasswords.put(user, user + "-secret"));
      return this;
    }

    /** The MDS reads the users' groups from an LDAP server that the clusters run. */
    public Config withLdapGroups() {
      this.ldapGroups = true;
      return this;
    }

    public Config withTokenLogin(String tokenPublicKeyPath) {
      this.tokenPublicKeyPath = tokenPublicKeyPath;
      return this;
    }

    public Config withMetadataBrokerAcls(Collection<AclBinding> acls) {
      metadataBrokerAcls.addAll(acls);
      return this;
    }

    public Config withBrokerAcls(Collection<AclBinding> acls) {
      brokerAcls.addAll(acls);
      return this;
    }

    public Config overrideMetadataBrokerConfig(String name, String value) {
      metadataBrokerOverrides.put(name, value);
      return this;
    }

    public Config overrideBrokerConfig(String name, String value) {
      brokerOverrides.put(name, value);
      return this;
    }

    private String password(String user) {
      return userPasswords.get(user);
    }
  }
}
