/*
 * Supplies a Kafka client's OAUTHBEARER login with one fixed token taken from the JAAS options.
 * configure checks the mechanism and the options, parses the token's claims once and keeps the
 * result in the token field. handle then gives that same token to each OAuthBearerTokenCallback,
 * so configure must run before handle. The token's value is the configured string unchanged; its
 * subject becomes the principal, its expiry the lifetime, and its issue time, if present, the
 * start time.
 */
package io.confluent.kafka.clients.plugins.auth.token;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * The OAUTHBEARER login of a Kafka client with a token that the MDS issued: the JAAS options
 * authenticationToken (the token) and metadataServerUrls (the MDS that issued it, which the broker
 * checks the token against). The client's token carries the token's subject and lifetime.
 */
public class TokenBearerLoginCallbackHandler implements AuthenticateCallbackHandler {

  public static final String AUTHENTICATION_TOKEN_OPTION = "authenticationToken";
  public static final String METADATA_SERVER_URLS_OPTION = "metadataServerUrls";

  /**
   * Set by configure and shared by every later handle call.
   */
  private OAuthBearerToken token;

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    if (!OAuthBearerLoginModule.OAUTHBEARER_MECHANISM.equals(saslMechanism)) {
      throw new ConfigException("Unsupported SASL mechanism " + saslMechanism);
    }
    // Only the first JAAS entry is read, and it must hold both keys; the metadataServerUrls value
    // is only checked for presence here.
    Map<String, ?> options = jaasConfigEntries.get(0).getOptions();
    Object jws = options.get(AUTHENTICATION_TOKEN_OPTION);
    if (jws == null || options.get(METADATA_SERVER_URLS_OPTION) == null) {
      throw new ConfigException("The JAAS options " + AUTHENTICATION_TOKEN_OPTION + " and "
          + METADATA_SERVER_URLS_OPTION + " are required");
    }
    // Parsing during configure means a malformed token fails with a ConfigException at setup
    // rather than at login.
    token = token(jws.toString());
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    // A callback that is not a token callback aborts the whole batch, but token callbacks earlier
    // in the array have already been filled.
    for (Callback callback : callbacks) {
      if (!(callback instanceof OAuthBearerTokenCallback)) {
        throw new UnsupportedCallbackException(callback);
      }
      ((OAuthBearerTokenCallback) callback).token(token);
    }
  }

  @Override
  public void close() {
  }

  /** Reads the token's claims; the broker, which has the MDS's public key, checks its signature. */
  private static OAuthBearerToken token(String jws) {
    String principalName;
    long lifetimeMs;
    Long startTimeMs;
    try {
      // The consumer only decodes the compact JWS: signature checks and all claim validators are
      // skipped, so only a badly formed token or badly typed claims can fail here.
      JwtClaims claims = new JwtConsumerBuilder()
          .setSkipSignatureVerification()
          .setSkipAllValidators()
          .build()
          .processToClaims(jws);
      // Subject and expiry are required because they become the principal and the lifetime; the
      // issue time is optional.
      if (claims.getSubject() == null || claims.getExpirationTime() == null) {
        throw new ConfigException("The authentication token has no subject or no expiry");
      }
      principalName = claims.getSubject();
      // getValueInMillis turns the NumericDate seconds into epoch milliseconds, so exp 1000 gives
      // 1000000; this absolute expiry is what lifetimeMs reports.
      lifetimeMs = claims.getExpirationTime().getValueInMillis();
      startTimeMs = claims.getIssuedAt() == null ? null : claims.getIssuedAt().getValueInMillis();
    } catch (InvalidJwtException | MalformedClaimException e) {
      // Both parsing failures and claims of the wrong type are rethrown as ConfigException,
      // carrying only the cause's message.
      throw new ConfigException("The authentication token is not a valid MDS token: " + e.getMessage());
    }
    // The token's value is the original string, so the broker receives the token exactly as it was
    // configured.
    return new OAuthBearerToken() {
      @Override
      public String value() {
        return jws;
      }

      @Override
      public Set<String> scope() {
        // No scopes are read from the claims, so the set is always empty.
        return Collections.emptySet();
      }

      @Override
      public long lifetimeMs() {
        return lifetimeMs;
      }

      @Override
      public String principalName() {
        return principalName;
      }

      @Override
      public Long startTimeMs() {
        return startTimeMs;
      }
    };
  }
}
