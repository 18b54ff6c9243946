/*
 * Builds RBAC test cluster Configs for three authentication setups: LDAP with basic auth, LDAP
 * with bearer tokens, and a file-backed user store with bearer tokens. Each builder fills a map of
 * broker properties, with metadata-server keys prefixed through withPrefix. It then copies every
 * entry onto the Config as a metadata-broker override through applyProperties. The token variants
 * also create temporary PEM files: the key-pair file path goes into the server's token key
 * property and the public-key file into withTokenLogin. All temporary files are marked
 * deleteOnExit, so they last until the JVM stops.
 */
package utils;

import io.confluent.security.test.utils.RbacClusters.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static utils.MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;
import static utils.MdsConfigUtil.DEFAULT_HTTP_LISTENER;
import static utils.MdsConfigUtil.withPrefix;

/** Helper for creating Configs for the rbac clusters that are being tested */
public class KafkaConfigSetupHelper {

  public static Config justLDAP(String brokerUser, List<String> userNames) {

    Map<String, String> props = new HashMap<>();
    // The broker user is the only super user, so Kafka's authorizer lets it skip ACL checks.
    props.put("super.users", "User:" + brokerUser);
    props.put(withPrefix("listeners"), DEFAULT_HTTP_LISTENER);
    props.put(withPrefix("advertised.listeners"), DEFAULT_HTTP_ADVERTISED_LISTENER);
    props.put("authorizer.class.name", "io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer");
    props.put(withPrefix("authentication.method"), "BASIC");
    props.put("ldap.java.naming.provider.url","ldap://localhost:8389/dc=example,dc=com");
    // A 50 ms refresh makes group changes in the directory show up almost at once during tests.
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    // The capture group takes the user id from a member DN, so
    // uid=alice,ou=users,dc=example,dc=com yields alice.
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    Config config = new Config().users(brokerUser, userNames);
    applyProperties(props, config);

    return config;
  }

  public static Config justLDAP(String brokerUser) {
    return justLDAP(brokerUser, Collections.emptyList());
  }

  public static Config ldapWithTokens(String brokerUser) {

    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    props.put(withPrefix("listeners"), DEFAULT_HTTP_LISTENER);
    props.put(withPrefix("advertised.listeners"), DEFAULT_HTTP_ADVERTISED_LISTENER);
    props.put("authorizer.class.name", "io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer");
    // The LDAP setup matches justLDAP, but the metadata server expects bearer tokens instead of
    // basic credentials.
    props.put(withPrefix("authentication.method"), "BEARER");
    props.put("ldap.java.naming.provider.url","ldap://localhost:8389/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    TokenPemFiles pemFiles = createTokenPemFiles();
    // The server gets the file that holds both keys; the public-key path goes to the token login
    // below.
    props.put(withPrefix("token.key.path"), pemFiles.tokenKeyPair);

    Config config = new Config().users(brokerUser, Collections.emptyList());
    applyProperties(props, config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    return config;
  }

  /**
   * The defaults form one user/password pair, laid out as the alternating list that hashWithTokens
   * expects.
   */
  public static String DEFAULT_HASH_USER = "hashUser";
  public static String DEFAULT_HASH_PASSWORD = "hashPassword";

  public static Config hashWithTokens(String brokerUser) {
    return hashWithTokens(brokerUser, Arrays.asList(DEFAULT_HASH_USER, DEFAULT_HASH_PASSWORD));
  }

  /**
   * usersAndPasswords alternates names and passwords, as in [u1, p1, u2, p2]. No LDAP settings are
   * added; users come from the generated properties file.
   */
  public static Config hashWithTokens(String brokerUser, List<String> usersAndPasswords) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    props.put(withPrefix("listeners"), DEFAULT_HTTP_LISTENER);
    props.put(withPrefix("advertised.listeners"), DEFAULT_HTTP_ADVERTISED_LISTENER);
    props.put("authorizer.class.name", "io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer");
    props.put(withPrefix("authentication.method"), "BEARER");
    props.put(withPrefix("user.store"), "FILE");

    File hashPropsFile = createHashLoginPropFile(usersAndPasswords);
    props.put(withPrefix("user.store.file.path"), hashPropsFile.getPath());

    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put(withPrefix("token.key.path"), pemFiles.tokenKeyPair);

    Config config = new Config().users(brokerUser, Collections.emptyList());
    applyProperties(props, config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    return config;
  }

  private static void applyProperties(Map<String, String> props, Config config) {
    for (Map.Entry<String, String> entry : props.entrySet()) {
      config.overrideMetadataBrokerConfig(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Writes one "user: password" line per pair, so [hashUser, hashPassword] gives the line
   * "hashUser: hashPassword". An empty list gives an empty file, and an odd-length list makes the
   * second next() throw NoSuchElementException.
   */
  public static File createHashLoginPropFile(List<String> usersAndPasswords) {
    try {
      File propFile = File.createTempFile("integTest-hashLoginService-", ".properties");
      propFile.deleteOnExit();

      OutputStream os = Files.newOutputStream(propFile.toPath(), CREATE, TRUNCATE_EXISTING);
      PrintStream printStream = new PrintStream(os);

      Iterator<String> iter = usersAndPasswords.iterator();
      while (iter.hasNext()) {
        final String user = iter.next();
        final String pass = iter.next();
        printStream.println(user + ": " + pass);
      }

      // Closing the PrintStream also closes the file stream beneath it and flushes the written
      // lines.
      printStream.close();
      return propFile;

    } catch (IOException e) {
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  /**
   * Holds the generated file paths: tokenKeyPair names the file with both keys, and tokenPublicKey
   * the file with only the public key.
   */
  public static class TokenPemFiles {
    public final String tokenKeyPair;
    public final String tokenPublicKey;

    public TokenPemFiles(String tokenKeyPair, String tokenPublicKey) {
      this.tokenPublicKey = tokenPublicKey;
      this.tokenKeyPair = tokenKeyPair;
    }
  }

  /**
   * Creates both temporary files first, then fills them from one fresh pair through writeKeys, so
   * the public file matches the key-pair file. An IOException from createTempFile is rethrown as a
   * ConfigException.
   */
  public static TokenPemFiles createTokenPemFiles() {
    try {

      File publicPem = File.createTempFile("integTest-token-public", ".pem");
      publicPem.deleteOnExit();
      File keyPairPem = File.createTempFile("integTest-token-keypair", ".pem");
      keyPairPem.deleteOnExit();

      JwtTestHelper.generateKeyPair(keyPairPem.toPath());
      JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());

      return new TokenPemFiles(keyPairPem.getPath(), publicPem.getPath());

    } catch (IOException e) {
      throw new ConfigException("Failed to generate required pem file", e);
    }
  }
}
