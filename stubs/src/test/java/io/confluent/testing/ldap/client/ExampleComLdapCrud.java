// Stand-in for Confluent's LDAP test client (not published): the client for the test directory
// dc=example,dc=com served by io.confluent.testing.ldap.server.LdapServer.
package io.confluent.testing.ldap.client;

/**
 * Users and groups of {@code dc=example,dc=com} on localhost:8389, changed as
 * {@code uid=admin,ou=system}.
 */
public class ExampleComLdapCrud extends LdapCrud {

  public ExampleComLdapCrud() {
    super("localhost", 8389, "uid=admin,ou=system", "secret",
        "ou=users,dc=example,dc=com", "ou=groups,dc=example,dc=com");
  }
}
