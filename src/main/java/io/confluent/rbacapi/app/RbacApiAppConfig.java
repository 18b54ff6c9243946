/*
 * Defines the RBAC API server's settings as the base REST settings plus three more. The
 * constructor parses a string map against them, so a value outside the allowed set fails there.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/** Settings of the RBAC API server: the MDS settings without their broker prefix. */
public class RbacApiAppConfig extends RestConfig {

  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String OPENAPI_ENABLE_CONFIG = "openapi.enable";
  public static final String TOKEN_KEY_PATH_CONFIG = "token.key.path";

  /**
   * authentication.method accepts only NONE, BASIC or BEARER and defaults to NONE. token.key.path
   * defaults to the empty string, which MetadataServerImpl treats as having no key pair.
   */
  private static final ConfigDef CONFIG_DEF = RestConfig.baseConfigDef()
      .define(AUTHENTICATION_METHOD_CONFIG, Type.STRING, "NONE",
          ConfigDef.ValidString.in("NONE", "BASIC", "BEARER"), Importance.HIGH,
          "How callers authenticate: NONE, BASIC or BEARER.")
      .define(OPENAPI_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.LOW,
          "Whether Swagger UI is served at /security/openapi/swagger-ui.")
      .define(TOKEN_KEY_PATH_CONFIG, Type.STRING, "", Importance.MEDIUM,
          "The PEM file of the key pair that signs and checks bearer tokens.");

  public RbacApiAppConfig(Map<String, String> props) {
    super(CONFIG_DEF, props);
  }
}
