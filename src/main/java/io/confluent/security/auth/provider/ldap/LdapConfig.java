/*
 * Declares and checks the broker's LDAP settings with Kafka's ConfigDef, and turns them into what
 * the LDAP readers need. ldapConfigured looks at the raw map for a provider URL before any
 * parsing. jndiEnvironment builds a JNDI environment from fixed connection defaults plus every
 * ldap.java.naming.* original, with the leading "ldap." dropped. groupMemberPattern compiles the
 * member regex, which ensureValidPattern has already checked when the object was built.
 */
package io.confluent.security.auth.provider.ldap;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.Context;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * The LDAP settings of the broker (unprefixed {@code ldap.*}): where users and groups are and
 * how to read them. Every {@code ldap.java.naming.*} setting is a JNDI environment entry.
 */
public class LdapConfig extends AbstractConfig {

  /**
   * Stripping this prefix and adding "java.naming." back maps a setting to its JNDI key. For
   * example, ldap.java.naming.provider.url becomes provider.url and then java.naming.provider.url.
   */
  private static final String JNDI_PREFIX = "ldap.java.naming.";
  private static final String PROVIDER_URL_CONFIG = JNDI_PREFIX + "provider.url";
  /**
   * These are timeout properties of the JDK LDAP provider, given as strings in milliseconds, so
   * 30000 is 30 seconds. They cannot be set through these settings, because every copied key
   * starts with java.naming.
   */
  private static final String CONNECT_TIMEOUT_ENV = "com.sun.jndi.ldap.connect.timeout";
  private static final String READ_TIMEOUT_ENV = "com.sun.jndi.ldap.read.timeout";
  private static final String TIMEOUT_MS = "30000";

  /**
   * These names have package access so that LdapGroupManager can read its values by them.
   */
  static final String REFRESH_INTERVAL_MS_CONFIG = "ldap.refresh.interval.ms";
  static final String SEARCH_MODE_CONFIG = "ldap.search.mode";
  static final String USER_SEARCH_BASE_CONFIG = "ldap.user.search.base";
  static final String USER_NAME_ATTRIBUTE_CONFIG = "ldap.user.name.attribute";
  static final String USER_OBJECT_CLASS_CONFIG = "ldap.user.object.class";
  static final String USER_PASSWORD_ATTRIBUTE_CONFIG = "ldap.user.password.attribute";
  static final String GROUP_SEARCH_BASE_CONFIG = "ldap.group.search.base";
  static final String GROUP_OBJECT_CLASS_CONFIG = "ldap.group.object.class";
  static final String GROUP_NAME_ATTRIBUTE_CONFIG = "ldap.group.name.attribute";
  static final String GROUP_MEMBER_ATTRIBUTE_CONFIG = "ldap.group.member.attribute";
  static final String GROUP_MEMBER_ATTRIBUTE_PATTERN_CONFIG = "ldap.group.member.attribute.pattern";

  /**
   * All of these are checked when the constructor runs. The refresh interval must be at least 1
   * ms, the search mode accepts only GROUPS, and a bad member regex fails here rather than later.
   * A null default makes a setting optional.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(REFRESH_INTERVAL_MS_CONFIG, Type.LONG, 60000L, ConfigDef.Range.atLeast(1),
          Importance.LOW, "Time between two reads of the groups from LDAP, in milliseconds.")
      .define(SEARCH_MODE_CONFIG, Type.STRING, "GROUPS", ConfigDef.ValidString.in("GROUPS"),
          Importance.LOW, "How user groups are found: GROUPS reads the members of each group "
              + "(USERS is not supported).")
      .define(USER_SEARCH_BASE_CONFIG, Type.STRING, "ou=users", Importance.LOW,
          "Base DN of the user search, relative to the provider URL.")
      .define(USER_NAME_ATTRIBUTE_CONFIG, Type.STRING, "uid", Importance.LOW,
          "Attribute that holds the user name.")
      .define(USER_OBJECT_CLASS_CONFIG, Type.STRING, "inetOrgPerson", Importance.LOW,
          "Object class of users.")
      .define(USER_PASSWORD_ATTRIBUTE_CONFIG, Type.STRING, null, Importance.LOW,
          "Attribute holding the user password (clear or {MD5}) that is compared with the "
              + "given one. If not set, users are authenticated by binding as them.")
      .define(GROUP_SEARCH_BASE_CONFIG, Type.STRING, "ou=groups", Importance.LOW,
          "Base DN of the group search, relative to the provider URL.")
      .define(GROUP_OBJECT_CLASS_CONFIG, Type.STRING, "groupOfNames", Importance.LOW,
          "Object class of groups.")
      .define(GROUP_NAME_ATTRIBUTE_CONFIG, Type.STRING, "cn", Importance.LOW,
          "Attribute that holds the group name.")
      .define(GROUP_MEMBER_ATTRIBUTE_CONFIG, Type.STRING, "member", Importance.LOW,
          "Attribute of a group that lists its members.")
      .define(GROUP_MEMBER_ATTRIBUTE_PATTERN_CONFIG, Type.STRING, null,
          LdapConfig::ensureValidPattern, Importance.LOW,
          "Regular expression that a member value must match; its group 1 (or the whole "
              + "value if it has no group) is the user name. If not set, the whole value.");

  public LdapConfig(Map<?, ?> configs) {
    // AbstractConfig parses and validates the map here and throws ConfigException on a wrong type,
    // an out-of-range value or a failed validator.
    super(CONFIG, configs);
  }

  /** Returns true if the configs name an LDAP server. */
  public static boolean ldapConfigured(Map<String, ?> configs) {
    // This reads the raw map without parsing, so it can be called before building an LdapConfig.
    // An empty URL counts as not configured.
    Object url = configs.get(PROVIDER_URL_CONFIG);
    return url != null && !url.toString().isEmpty();
  }

  /** Returns the JNDI environment: the {@code ldap.java.naming.*} settings as java.naming.*. */
  public Hashtable<String, Object> jndiEnvironment() {
    Hashtable<String, Object> env = new Hashtable<>();
    // The factory is put first, so an ldap.java.naming.factory.initial setting overwrites it,
    // since it maps to the same key.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(CONNECT_TIMEOUT_ENV, TIMEOUT_MS);
    env.put(READ_TIMEOUT_ENV, TIMEOUT_MS);
    // The originals are used unparsed. A Password is unwrapped to its plain string, for example
    // for java.naming.security.credentials. Nulls are skipped because Hashtable rejects null
    // values.
    originalsWithPrefix(JNDI_PREFIX).forEach((name, value) -> {
      if (value instanceof Password) {
        env.put("java.naming." + name, ((Password) value).value());
      } else if (value != null) {
        env.put("java.naming." + name, value);
      }
    });
    return env;
  }

  /** Returns the pattern of group member values, or null to take whole values. */
  Pattern groupMemberPattern() {
    String regex = getString(GROUP_MEMBER_ATTRIBUTE_PATTERN_CONFIG);
    // An empty string is treated like an unset value, meaning whole member values are used.
    // Compiling cannot fail here, because the validator has already compiled the same string.
    return regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
  }

  /**
   * ConfigDef calls this with the setting name and its value. Null is allowed as unset, and a
   * PatternSyntaxException is turned into a ConfigException that names the setting.
   */
  private static void ensureValidPattern(String name, Object value) {
    try {
      if (value != null) {
        Pattern.compile(value.toString());
      }
    } catch (PatternSyntaxException e) {
      throw new ConfigException(name, value, e.getMessage());
    }
  }
}
