package io.confluent.tokenapi.jwt;

import java.security.KeyPair;
import java.security.Principal;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues and checks the MDS's authentication tokens: JSON web tokens signed (RS256) with the
 * MDS's key pair, naming the authenticated principal as their subject.
 */
public class JwtProvider {

  private static final String ISSUER = "Confluent";
  private static final long TOKEN_LIFETIME_SECONDS = 3600;

  private final KeyPair keyPair;

  /** A provider without keys, which cannot issue or check tokens. */
  public JwtProvider() {
    this(null);
  }

  public JwtProvider(KeyPair keyPair) {
    this.keyPair = keyPair;
  }

  /** How long, in seconds, a token stays valid after it is issued. */
  public long tokenLifetime() {
    return TOKEN_LIFETIME_SECONDS;
  }

  /** A signed token for the principal, for the given audience (may be empty). */
  public String newJwsToken(Principal principal, String... audience) {
    requireKeys();
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(ISSUER);
    claims.setSubject(principal.getName());
    if (audience != null && audience.length > 0) {
      claims.setAudience(audience);
    }
    NumericDate now = NumericDate.now();
    claims.setIssuedAt(now);
    NumericDate expiry = NumericDate.fromSeconds(now.getValue());
    expiry.addSeconds(TOKEN_LIFETIME_SECONDS);
    claims.setExpirationTime(expiry);
    claims.setGeneratedJwtId();

    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(keyPair.getPrivate());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    try {
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      throw new IllegalStateException("Token could not be signed", e);
    }
  }

  /**
   * Returns the subject of a token that this provider's key pair signed, issued by the MDS and
   * not expired; throws if the token is not such a token.
   */
  public String verify(String jws) throws InvalidJwtException {
    requireKeys();
    JwtConsumer consumer = new JwtConsumerBuilder()
        .setExpectedIssuer(ISSUER)
        .setRequireSubject()
        .setRequireExpirationTime()
        .setSkipDefaultAudienceValidation()
        .setVerificationKey(keyPair.getPublic())
        .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
            AlgorithmIdentifiers.RSA_USING_SHA256)
        .build();
    JwtClaims claims = consumer.processToClaims(jws);
    try {
      return claims.getSubject();
    } catch (MalformedClaimException e) {
      // The consumer has already checked that the subject is a string.
      throw new IllegalStateException(e);
    }
  }

  private void requireKeys() {
    if (keyPair == null) {
      throw new IllegalStateException("No token key pair is configured");
    }
  }
}
