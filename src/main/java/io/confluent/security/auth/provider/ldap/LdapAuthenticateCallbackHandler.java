/*
 * PLAIN authentication against an LDAP directory. configure builds the JNDI environment and a
 * search filter from LdapConfig. authenticate finds exactly one user entry, then either binds as
 * that entry's DN or, if a password attribute is configured, compares that attribute's values in
 * clear text or as {MD5} digests. Naming errors are logged and count as failure.
 */
package io.confluent.security.auth.provider.ldap;

import io.confluent.security.auth.provider.PasswordCallbackHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.AppConfigurationEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks user names and passwords against LDAP: by binding as the user (default), or by
 * comparing with the user's password attribute (clear or {@code {MD5}}) if one is configured.
 */
public class LdapAuthenticateCallbackHandler extends PasswordCallbackHandler {

  private static final Logger log = LoggerFactory.getLogger(LdapAuthenticateCallbackHandler.class);
  private static final String MD5_PREFIX = "{MD5}";

  private Hashtable<String, Object> environment;
  private String userSearchBase;
  private String userFilter;
  private String userObjectClass;
  private String passwordAttribute;

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    LdapConfig config = new LdapConfig(configs);
    environment = config.jndiEnvironment();
    userSearchBase = config.getString(LdapConfig.USER_SEARCH_BASE_CONFIG);
    // Only the name attribute is put into the filter text here. {0} and {1} stay as arguments that
    // JNDI fills in and escapes at search time, so for attribute uid the filter is
    // (&(objectClass={0})(uid={1})).
    userFilter = "(&(objectClass={0})(" + config.getString(LdapConfig.USER_NAME_ATTRIBUTE_CONFIG)
        + "={1}))";
    userObjectClass = config.getString(LdapConfig.USER_OBJECT_CLASS_CONFIG);
    passwordAttribute = config.getString(LdapConfig.USER_PASSWORD_ATTRIBUTE_CONFIG);
  }

  @Override
  protected boolean authenticate(String userName, String password) {
    // Empty passwords are rejected first, because an LDAP simple bind with a DN and an empty
    // password can be accepted as an unauthenticated bind.
    if (password.isEmpty()) {
      return false;
    }
    try {
      SearchResult user = findUser(userName);
      if (user == null) {
        return false;
      }
      // Binding needs only the DN. Comparing needs the password attribute, which may be missing
      // from the entry, and a missing attribute fails.
      return passwordAttribute == null
          ? bind(user.getNameInNamespace(), password)
          : storedPasswordMatches(user.getAttributes().get(passwordAttribute), password);
    } catch (NamingException e) {
      // Directory and connection failures end as a plain false, so callers cannot tell them apart
      // from a wrong password.
      log.error("LDAP authentication of user {} failed", userName, e);
      return false;
    }
  }

  /** Returns the entry of the user, or null if there is not exactly one. */
  private SearchResult findUser(String userName) throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // An empty array requests no attributes at all, so no stored password is fetched when binding
    // is used.
    controls.setReturningAttributes(
        passwordAttribute == null ? new String[0] : new String[] {passwordAttribute});
    DirContext context = new InitialDirContext(environment);
    try {
      NamingEnumeration<SearchResult> results = context.search(userSearchBase, userFilter,
          new Object[] {userObjectClass, userName}, controls);
      try {
        SearchResult user = results.hasMore() ? results.next() : null;
        // A second match makes the name ambiguous, so no entry is returned and the login fails.
        if (user != null && results.hasMore()) {
          log.warn("More than one LDAP entry for user {}", userName);
          return null;
        }
        return user;
      } finally {
        results.close();
      }
    } finally {
      context.close();
    }
  }

  private boolean bind(String userDn, String password) throws NamingException {
    // Working on a copy keeps the user's DN and password out of the shared environment that later
    // searches use.
    Hashtable<String, Object> userEnvironment = new Hashtable<>(environment);
    userEnvironment.put(Context.SECURITY_AUTHENTICATION, "simple");
    userEnvironment.put(Context.SECURITY_PRINCIPAL, userDn);
    userEnvironment.put(Context.SECURITY_CREDENTIALS, password);
    try {
      // Opening the context performs the bind, and it is closed at once because only success
      // matters. A rejected password throws AuthenticationException; other naming errors propagate
      // to authenticate.
      new InitialDirContext(userEnvironment).close();
      return true;
    } catch (AuthenticationException e) {
      return false;
    }
  }

  private static boolean storedPasswordMatches(Attribute stored, String password)
      throws NamingException {
    if (stored == null) {
      return false;
    }
    for (int i = 0; i < stored.size(); i++) {
      Object value = stored.get(i);
      // Binary attribute values are decoded as UTF-8 so they can be compared as text.
      String storedPassword = value instanceof byte[]
          ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
      if (passwordMatches(storedPassword, password)) {
        return true;
      }
    }
    return false;
  }

  private static boolean passwordMatches(String storedPassword, String password) {
    String expected = storedPassword;
    String given = password;
    // The {MD5} prefix is matched case-insensitively. For such a value, the given password is
    // MD5-hashed and Base64-encoded and then compared with the rest of the stored value. Any other
    // value is compared as clear text.
    if (storedPassword.regionMatches(true, 0, MD5_PREFIX, 0, MD5_PREFIX.length())) {
      expected = storedPassword.substring(MD5_PREFIX.length());
      given = Base64.getEncoder().encodeToString(md5(password));
    }
    return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
        given.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] md5(String password) {
    try {
      return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("MD5 is not available", e);
    }
  }
}
