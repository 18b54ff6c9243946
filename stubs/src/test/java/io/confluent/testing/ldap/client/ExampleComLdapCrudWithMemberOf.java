// Stand-in for Confluent's LDAP test client (not published): the dc=example,dc=com client that
// also keeps memberOf on user entries, as directories with a memberOf overlay do.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/** {@link ExampleComLdapCrud} that lists each user's group DNs in its {@code memberOf}. */
public class ExampleComLdapCrudWithMemberOf extends ExampleComLdapCrud {

  @Override
  protected void memberAdded(LDAPConnection connection, String userDn, String groupDn)
      throws LDAPException {
    connection.modify(userDn, new Modification(ModificationType.ADD, "memberOf", groupDn));
  }

  @Override
  protected void memberRemoved(LDAPConnection connection, String userDn, String groupDn)
      throws LDAPException {
    connection.modify(userDn, new Modification(ModificationType.DELETE, "memberOf", groupDn));
  }
}
