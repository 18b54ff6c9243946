/*
 * Signs a token for alice with a fresh 2048-bit RSA key and passes it to the handler as a JAAS
 * option. It then checks that the token callback returns the same string, alice as principal, and
 * an expiry inside the window around signing.
 */
package io.confluent.kafka.clients.plugins.auth.token;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.junit.Assert;
import org.junit.Test;

/** The client's token is the MDS token of the JAAS options, with its subject and expiry. */
public class TokenBearerLoginCallbackHandlerTest {

  @Test
  public void testTokenFromJaasOptions() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    JwtProvider provider = new JwtProvider(generator.generateKeyPair());
    // Rounded down to whole seconds to match the second precision of token times, e.g. 12345
    // becomes 12000, so the lower bound cannot exceed an expiry computed at signing.
    long issuedMs = System.currentTimeMillis() / 1000 * 1000;
    String jws = provider.newJwsToken(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice"));
    // Read after signing, so an expiry computed at signing time cannot exceed it.
    long expiryMaxMs = System.currentTimeMillis() + provider.tokenLifetime() * 1000;

    Map<String, String> options = new HashMap<>();
    options.put("authenticationToken", jws);
    options.put("metadataServerUrls", "http://localhost:8090");
    TokenBearerLoginCallbackHandler handler = new TokenBearerLoginCallbackHandler();
    handler.configure(Collections.emptyMap(), OAuthBearerLoginModule.OAUTHBEARER_MECHANISM,
        Collections.singletonList(new AppConfigurationEntry(OAuthBearerLoginModule.class.getName(),
            LoginModuleControlFlag.REQUIRED, options)));
    OAuthBearerTokenCallback callback = new OAuthBearerTokenCallback();
    handler.handle(new Callback[] {callback});

    OAuthBearerToken token = callback.token();
    Assert.assertEquals(jws, token.value());
    Assert.assertEquals("alice", token.principalName());
    long lifetimeMs = token.lifetimeMs();
    // lifetimeMs is the expiry as milliseconds since the epoch, not a duration, which is why it is
    // compared with clock readings.
    Assert.assertTrue(lifetimeMs >= issuedMs + provider.tokenLifetime() * 1000 && lifetimeMs <= expiryMaxMs);
  }
}
