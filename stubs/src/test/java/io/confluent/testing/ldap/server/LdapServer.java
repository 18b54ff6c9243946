// Stand-in for Confluent's LDAP test server (not published): an in-memory directory for the
// integration tests, on the UnboundID LDAP SDK.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * LDAP directory in memory on localhost:8389 holding {@code dc=example,dc=com} with
 * {@code ou=users} and {@code ou=groups}; {@code uid=admin,ou=system} / {@code secret} binds as
 * administrator. A stored userPassword is either clear or {@code {MD5}} with the base64 MD5
 * digest. Schema checking is off, so groups may be empty and users may carry memberOf.
 */
public class LdapServer {

  private static final int PORT = 8389;
  private static final String BASE_DN = "dc=example,dc=com";
  private static final String ADMIN_DN = "uid=admin,ou=system";
  private static final String ADMIN_PASSWORD = "secret";
  private static final List<String> DEFAULT_USERS = Collections.singletonList("kafka");

  private final InMemoryDirectoryServer server;
  private final List<String> users;

  private LdapServer(List<String> users) {
    this.users = users;
    try {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", PORT));
      config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
      config.setSchema(null);
      config.setPasswordEncoders(null, new UnsaltedMessageDigestInMemoryPasswordEncoder("{MD5}",
          Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("MD5")));
      server = new InMemoryDirectoryServer(config);
    } catch (LDAPException | NoSuchAlgorithmException e) {
      throw new IllegalStateException("Cannot configure the LDAP server", e);
    }
  }

  /** A server that, once started, holds the broker user {@code kafka} (password {@code kafka}). */
  public static LdapServer defaultSetup() {
    return new LdapServer(DEFAULT_USERS);
  }

  /** A server that, once started, holds no users and no groups. */
  public static LdapServer defaultServerNoUsers() {
    return new LdapServer(Collections.emptyList());
  }

  /** Fills the directory, listens on port 8389 and returns this server. */
  public LdapServer start() {
    try {
      server.add("dn: " + BASE_DN, "objectClass: top", "objectClass: domain", "dc: example");
      server.add("dn: ou=users," + BASE_DN, "objectClass: top",
          "objectClass: organizationalUnit", "ou: users");
      server.add("dn: ou=groups," + BASE_DN, "objectClass: top",
          "objectClass: organizationalUnit", "ou: groups");
      server.startListening();
    } catch (LDAPException | LDIFException e) {
      throw new IllegalStateException("Cannot start the LDAP server", e);
    }
    new ExampleComLdapCrud().createUsers(users);
    return this;
  }

  /** Closes all connections and stops listening. */
  public void stop() {
    server.shutDown(true);
  }
}
