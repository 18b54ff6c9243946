/*
 * Mirrors LDAP groups into a shared DefaultAuthCache on a daemon thread. The constructor reads the
 * settings once. start runs a refresh immediately and then one per interval until close releases
 * the latch. Each refresh reads every group in one subtree search, inverts the result into each
 * user's groups, writes only the changed entries, and then removes every GroupKey and UserKey not
 * seen in that read. A failed read leaves the cache as it was.
 */
package io.confluent.security.auth.provider.ldap;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AuthValue;
import io.confluent.security.auth.store.data.GroupKey;
import io.confluent.security.auth.store.data.GroupValue;
import io.confluent.security.auth.store.data.UserKey;
import io.confluent.security.auth.store.data.UserValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the groups of an auth cache in step with LDAP: a thread reads every group with its
 * members at each refresh interval, and puts a {@link GroupKey} for each group and a
 * {@link UserKey} for each user in a group, removing those that left the directory.
 */
public class LdapGroupManager {

  private static final Logger log = LoggerFactory.getLogger(LdapGroupManager.class);
  private static final String THREAD_NAME = "ldap-group-manager";
  /**
   * This is the principal type given to every group read from LDAP.
   */
  private static final String GROUP_TYPE = "Group";

  private final DefaultAuthCache authCache;
  private final Hashtable<String, Object> environment;
  private final long refreshIntervalMs;
  private final String groupSearchBase;
  private final String groupObjectClass;
  private final String groupNameAttribute;
  private final String groupMemberAttribute;
  private final Pattern groupMemberPattern;
  /**
   * The single count is both the stop flag and an interruptible sleep. await returns true as soon
   * as close counts it down.
   */
  private final CountDownLatch stopped = new CountDownLatch(1);
  private final Thread thread;
  /**
   * This is touched only on the refresh thread. The first failure in a row is logged at error
   * level and later repeats at debug level.
   */
  private boolean failing;

  public LdapGroupManager(Map<String, ?> configs, DefaultAuthCache authCache) {
    LdapConfig config = new LdapConfig(configs);
    this.authCache = authCache;
    environment = config.jndiEnvironment();
    refreshIntervalMs = config.getLong(LdapConfig.REFRESH_INTERVAL_MS_CONFIG);
    groupSearchBase = config.getString(LdapConfig.GROUP_SEARCH_BASE_CONFIG);
    groupObjectClass = config.getString(LdapConfig.GROUP_OBJECT_CLASS_CONFIG);
    groupNameAttribute = config.getString(LdapConfig.GROUP_NAME_ATTRIBUTE_CONFIG);
    groupMemberAttribute = config.getString(LdapConfig.GROUP_MEMBER_ATTRIBUTE_CONFIG);
    groupMemberPattern = config.groupMemberPattern();
    // The thread is created here but not started, so start must be called exactly once. A second
    // Thread.start throws IllegalThreadStateException.
    thread = new Thread(this::run, THREAD_NAME);
    thread.setDaemon(true);
  }

  /** Starts reading the groups, now and at every refresh interval. */
  public void start() {
    thread.start();
  }

  /** Stops reading the groups and waits for the thread to end. */
  public void close() {
    // Counting down before joining makes the loop's await return true, so run ends. If start was
    // never called, isAlive is false and nothing is joined.
    stopped.countDown();
    if (thread.isAlive()) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        // This restores the interrupt flag for the caller, which gives up waiting for the thread.
        Thread.currentThread().interrupt();
      }
    }
  }

  private void run() {
    try {
      // The first refresh happens at once, and each later one follows a wait of up to
      // refreshIntervalMs. With an interval of 60000 and close 10 s after a refresh, await returns
      // true after 10 s and the loop exits. A close during a refresh lets that refresh finish, and
      // then the loop exits immediately.
      do {
        refresh();
      } while (!stopped.await(refreshIntervalMs, TimeUnit.MILLISECONDS));
    } catch (InterruptedException e) {
      log.debug("LDAP group manager interrupted");
    }
  }

  private void refresh() {
    Map<KafkaPrincipal, Set<KafkaPrincipal>> groupMembers;
    try {
      // The whole directory is read before the cache is touched, so a failure leaves the previous
      // entries intact rather than half-updated.
      groupMembers = readGroups();
    } catch (NamingException | RuntimeException e) {
      if (!failing) {
        log.error("Cannot read the groups from LDAP, will retry", e);
      } else {
        log.debug("Cannot read the groups from LDAP, will retry", e);
      }
      failing = true;
      return;
    }
    if (failing) {
      log.info("Read the groups from LDAP again");
      failing = false;
    }

    // This inverts group to members into user to groups. For example, groups A {alice, bob} and B
    // {bob} give alice {A} and bob {A, B}.
    Map<KafkaPrincipal, Set<KafkaPrincipal>> userGroups = new HashMap<>();
    groupMembers.forEach((group, members) -> members.forEach(user ->
        userGroups.computeIfAbsent(user, u -> new HashSet<>()).add(group)));

    groupMembers.keySet().forEach(group -> {
      GroupKey key = new GroupKey(group);
      // Only missing groups are added, so an existing GroupValue is left as it is.
      if (authCache.get(key) == null) {
        authCache.put(key, new GroupValue());
      }
    });
    userGroups.forEach((user, groups) -> {
      UserKey key = new UserKey(user);
      AuthValue value = authCache.get(key);
      // The entry is rewritten only when the group set differs. An entry that is not a UserValue
      // is replaced.
      if (!(value instanceof UserValue) || !((UserValue) value).groups().equals(groups)) {
        authCache.put(key, new UserValue(groups));
      }
    });
    // Removal comes after the puts and covers every GroupKey and UserKey the cache holds, not only
    // earlier LDAP ones. A group with no members stays, since it is still a key of groupMembers. A
    // user who is in no group loses its UserKey.
    authCache.keys(GroupKey.class).stream()
        .filter(key -> !groupMembers.containsKey(key.principal()))
        .forEach(authCache::remove);
    authCache.keys(UserKey.class).stream()
        .filter(key -> !userGroups.containsKey(key.principal()))
        .forEach(authCache::remove);
  }

  /** Returns every group in LDAP with its member users. */
  private Map<KafkaPrincipal, Set<KafkaPrincipal>> readGroups() throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // Only the name and member attributes are fetched for each group.
    controls.setReturningAttributes(new String[] {groupNameAttribute, groupMemberAttribute});
    Map<KafkaPrincipal, Set<KafkaPrincipal>> groups = new HashMap<>();
    // A new context is opened for each refresh, and both it and the search results are closed in
    // finally blocks even when reading fails.
    DirContext context = new InitialDirContext(environment);
    try {
      // The object class is passed as a filter argument for {0}, so JNDI escapes it instead of
      // splicing it into the filter text.
      NamingEnumeration<SearchResult> results = context.search(groupSearchBase,
          "(objectClass={0})", new Object[] {groupObjectClass}, controls);
      try {
        while (results.hasMore()) {
          SearchResult result = results.next();
          Attribute name = result.getAttributes().get(groupNameAttribute);
          // An entry without a name value is skipped. Attribute.get returns only the first value
          // of the name.
          if (name == null || name.size() == 0) {
            continue;
          }
          // computeIfAbsent merges the members of entries that share a name into one group.
          Set<KafkaPrincipal> members = groups.computeIfAbsent(
              new KafkaPrincipal(GROUP_TYPE, String.valueOf(name.get())), g -> new HashSet<>());
          Attribute memberValues = result.getAttributes().get(groupMemberAttribute);
          // A group with no member attribute is kept with an empty set.
          for (int i = 0; memberValues != null && i < memberValues.size(); i++) {
            String user = userName(String.valueOf(memberValues.get(i)));
            if (user != null) {
              members.add(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user));
            }
          }
        }
      } finally {
        results.close();
      }
    } finally {
      context.close();
    }
    return groups;
  }

  /** Returns the user name in a member value, or null if the value does not name a user. */
  private String userName(String memberValue) {
    if (groupMemberPattern == null) {
      // Without a pattern, the whole value is the user name, for example a full DN such as
      // "uid=alice,ou=users".
      return memberValue;
    }
    Matcher matcher = groupMemberPattern.matcher(memberValue);
    // matches requires the whole value to match. With the pattern "uid=([^,]+),.*", the value
    // "uid=alice,ou=users" gives alice, and a non-matching value gives null, so the caller drops
    // it.
    if (!matcher.matches()) {
      return null;
    }
    // If group 1 exists but took no part in the match, group(1) is null and the member is dropped
    // in the same way.
    return matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
  }
}
