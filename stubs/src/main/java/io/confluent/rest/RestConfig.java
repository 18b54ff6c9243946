// Stand-in for Confluent's rest-utils (not published): io.confluent.rest.RestConfig, the base
// configuration of a REST application (listeners and their SSL settings).
package io.confluent.rest;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/** Listener and SSL settings of a REST application; subclasses add their own. */
public class RestConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String LISTENERS_DEFAULT = "http://0.0.0.0:8090";

  public static final String SSL_KEYSTORE_LOCATION_CONFIG = "ssl.keystore.location";
  public static final String SSL_KEYSTORE_PASSWORD_CONFIG = "ssl.keystore.password";
  public static final String SSL_KEY_PASSWORD_CONFIG = "ssl.key.password";
  public static final String SSL_TRUSTSTORE_LOCATION_CONFIG = "ssl.truststore.location";
  public static final String SSL_TRUSTSTORE_PASSWORD_CONFIG = "ssl.truststore.password";
  public static final String SSL_CLIENT_AUTHENTICATION_CONFIG = "ssl.client.authentication";

  public static final String SSL_CLIENT_AUTHENTICATION_NONE = "NONE";
  public static final String SSL_CLIENT_AUTHENTICATION_REQUESTED = "REQUESTED";
  public static final String SSL_CLIENT_AUTHENTICATION_REQUIRED = "REQUIRED";

  /** A fresh definition of the base settings, to which subclasses may add. */
  public static ConfigDef baseConfigDef() {
    return new ConfigDef()
        .define(LISTENERS_CONFIG, Type.LIST, LISTENERS_DEFAULT, Importance.HIGH,
            "Comma-separated URLs to listen on, e.g. http://0.0.0.0:8090,https://host:8443;"
                + " port 0 picks a free port.")
        .define(SSL_KEYSTORE_LOCATION_CONFIG, Type.STRING, "", Importance.HIGH,
            "Keystore file of the https listeners.")
        .define(SSL_KEYSTORE_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "Password of the keystore.")
        .define(SSL_KEY_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "Password of the private key in the keystore.")
        .define(SSL_TRUSTSTORE_LOCATION_CONFIG, Type.STRING, "", Importance.HIGH,
            "Truststore file used to check client certificates.")
        .define(SSL_TRUSTSTORE_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "Password of the truststore.")
        .define(SSL_CLIENT_AUTHENTICATION_CONFIG, Type.STRING, SSL_CLIENT_AUTHENTICATION_NONE,
            ConfigDef.ValidString.in(SSL_CLIENT_AUTHENTICATION_NONE,
                SSL_CLIENT_AUTHENTICATION_REQUESTED, SSL_CLIENT_AUTHENTICATION_REQUIRED),
            Importance.MEDIUM, "Whether https clients must (REQUIRED) or may (REQUESTED) present a"
                + " certificate.");
  }

  /** All settings at their defaults. */
  public RestConfig(ConfigDef definition) {
    this(definition, Collections.emptyMap());
  }

  public RestConfig(ConfigDef definition, Map<?, ?> props) {
    super(definition, props);
  }
}
