// Stand-in for Confluent's LDAP test client (not published): creates and removes users and
// groups in the test directory, on the UnboundID LDAP SDK.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

/**
 * Users ({@code uid=NAME} under the users entry, inetOrgPerson) and groups ({@code cn=NAME}
 * under the groups entry, groupOfNames with {@code member} DNs) in an LDAP directory, changed
 * over a fresh connection bound as the administrator for each call.
 */
public abstract class LdapCrud {

  private final String host;
  private final int port;
  private final String bindDn;
  private final String bindPassword;
  private final String usersDn;
  private final String groupsDn;

  protected LdapCrud(String host, int port, String bindDn, String bindPassword,
                     String usersDn, String groupsDn) {
    this.host = host;
    this.port = port;
    this.bindDn = bindDn;
    this.bindPassword = bindPassword;
    this.usersDn = usersDn;
    this.groupsDn = groupsDn;
  }

  /** Creates a user whose password is its name. */
  public void createUser(String name) {
    createUser(name, name);
  }

  /**
   * Creates a user; the password is stored as given (clear, or e.g. {@code {MD5}base64}). A user
   * that exists already is left as it is.
   */
  public void createUser(String name, String password) {
    run(connection -> {
      try {
        connection.add(new Entry(userDn(name),
            new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
            new Attribute("uid", name),
            new Attribute("cn", name),
            new Attribute("sn", name),
            new Attribute("userPassword", password)));
      } catch (LDAPException e) {
        if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS) {
          throw e;
        }
      }
    });
  }

  public void createUsers(List<String> names) {
    names.forEach(this::createUser);
  }

  /** Removes the user from every group it is in, then deletes it. */
  public void deleteUser(String name) {
    String userDn = userDn(name);
    run(connection -> {
      Filter filter = Filter.createEqualityFilter("member", userDn);
      for (SearchResultEntry group : connection.search(groupsDn, SearchScope.ONE, filter, "1.1")
          .getSearchEntries()) {
        connection.modify(group.getDN(),
            new Modification(ModificationType.DELETE, "member", userDn));
      }
      connection.delete(userDn);
    });
  }

  /** Creates a group without members. */
  public void createGroup(String name) {
    run(connection -> connection.add(new Entry(groupDn(name),
        new Attribute("objectClass", "top", "groupOfNames"),
        new Attribute("cn", name))));
  }

  public void createGroups(List<String> names) {
    names.forEach(this::createGroup);
  }

  /** Deletes a group after taking its members out of it. */
  public void deleteGroup(String name) {
    String groupDn = groupDn(name);
    run(connection -> {
      Entry group = connection.getEntry(groupDn, "member");
      if (group == null) {
        throw new IllegalArgumentException("No such group: " + groupDn);
      }
      String[] members = group.getAttributeValues("member");
      if (members != null) {
        for (String member : members) {
          memberRemoved(connection, member, groupDn);
        }
      }
      connection.delete(groupDn);
    });
  }

  /** Adds the user to the group, creating the group if it does not exist yet. */
  public void addUserToGroup(String userName, String groupName) {
    String userDn = userDn(userName);
    String groupDn = groupDn(groupName);
    run(connection -> {
      if (connection.getEntry(groupDn, "1.1") == null) {
        connection.add(new Entry(groupDn,
            new Attribute("objectClass", "top", "groupOfNames"),
            new Attribute("cn", groupName),
            new Attribute("member", userDn)));
      } else {
        connection.modify(groupDn, new Modification(ModificationType.ADD, "member", userDn));
      }
      memberAdded(connection, userDn, groupDn);
    });
  }

  public void removeUserFromGroup(String userName, String groupName) {
    String userDn = userDn(userName);
    String groupDn = groupDn(groupName);
    run(connection -> {
      connection.modify(groupDn, new Modification(ModificationType.DELETE, "member", userDn));
      memberRemoved(connection, userDn, groupDn);
    });
  }

  /** Adds each of the users to the group. */
  public void groupUsers(String groupName, String... userNames) {
    for (String userName : userNames) {
      addUserToGroup(userName, groupName);
    }
  }

  /** Called after {@code userDn} became a member of {@code groupDn}. */
  protected void memberAdded(LDAPConnection connection, String userDn, String groupDn)
      throws LDAPException {
  }

  /** Called when {@code userDn} stops being a member of {@code groupDn}. */
  protected void memberRemoved(LDAPConnection connection, String userDn, String groupDn)
      throws LDAPException {
  }

  private String userDn(String name) {
    return "uid=" + name + "," + usersDn;
  }

  private String groupDn(String name) {
    return "cn=" + name + "," + groupsDn;
  }

  private void run(LdapAction action) {
    try (LDAPConnection connection = new LDAPConnection(host, port, bindDn, bindPassword)) {
      action.apply(connection);
    } catch (LDAPException e) {
      throw new IllegalStateException("LDAP operation failed: " + e.getMessage(), e);
    }
  }

  private interface LdapAction {
    void apply(LDAPConnection connection) throws LDAPException;
  }
}
