/*
 * Signs JWTs with RSA keys and writes RSA keys to PEM files for tests. Each instance creates its
 * own 2048-bit pair when it is constructed and signs every token with that pair's private key
 * using RS256, so a verifier needs that instance's public key. The static methods work on separate
 * pairs, either freshly generated or loaded from a PEM file, and never on the instance's pair.
 * They truncate any existing output file, and I/O or key-generation failures are rethrown as
 * RuntimeException.
 */
package utils;

import io.confluent.common.security.util.PemUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static org.jose4j.jws.AlgorithmIdentifiers.RSA_USING_SHA256;

public final class JwtTestHelper {

  private final KeyPair keyPair = generateKeyPair();

  /**
   * Defaults the lifetime to one hour, which is 3,600,000 ms.
   */
  public String buildJwt(String... clusterIds) {
    return buildJwt(TimeUnit.HOURS.toMillis(1), clusterIds);
  }

  public String buildJwt(long expiryMs, String... clusterIds) {
    // The expiry is absolute: now plus 3,600,000 ms gives a token that lapses an hour from now,
    // and a negative expiryMs gives a token that has already expired.
    long expirationMs = Instant.now().toEpochMilli() + expiryMs;
    JwtClaims claims = new JwtClaims();
    claims.setIssuer("Confluent");
    claims.setExpirationTime(NumericDate.fromMilliseconds(expirationMs));
    claims.setJwtId("000-111-222-333");
    // The cluster ids become a "clusters" list claim; if none are passed, the list is empty.
    claims.setStringListClaim("clusters", clusterIds);
    claims.setSubject("franz");
    return buildJwt(claims);
  }

  public String buildJwt(JwtClaims claims) {
    try {
      JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      jws.setKey(keyPair.getPrivate());
      jws.setAlgorithmHeaderValue(RSA_USING_SHA256);
      // The compact form is header.payload.signature, each part base64url-encoded.
      return jws.getCompactSerialization();
    } catch (Exception e) {
      throw new RuntimeException("Failed to build JWT", e);
    }
  }

  /**
   * Writes only the public half of a new pair and drops the private key, so no token can be signed
   * that this key verifies.
   */
  public static Path createJwtPublicKey(Path file) {
    KeyPair keyPair = generateKeyPair();
    try (OutputStream os = Files.newOutputStream(file, CREATE, TRUNCATE_EXISTING)) {
      PemUtils.writePublicKey(os, keyPair.getPublic());
      return file;
    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  /**
   * Writes both the private and public keys of a new pair into one PEM file.
   */
  public static void generateKeyPair(Path pemOut) {
    KeyPair keyPair = generateKeyPair();

    try (OutputStream os = Files.newOutputStream(pemOut, CREATE, TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, keyPair);
    } catch (IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  /**
   * Reads a PEM key pair and writes only its public key to pemOut, so a verifier file can be
   * derived from a signer file.
   */
  public static void extractPublicKey(Path pemIn, Path pemOut) {
    try (InputStream pemStream = new FileInputStream(pemIn.toFile())) {
      KeyPair keys = PemUtils.loadKeyPair(pemStream);
      writePublicKey(pemOut, keys);

    } catch (IOException e) {
      throw new RuntimeException("Failed to extract public key from pem", e);
    }
  }

  /**
   * Both files come from the same pair, so the public file verifies whatever is signed with the
   * key-pair file.
   */
  public static void writeKeys(Path privateOut, Path publicOut) {
    KeyPair keyPair = generateKeyPair();
    writeKeyPair(privateOut, keyPair);
    writePublicKey(publicOut, keyPair);
  }

  private static void writeKeyPair(Path out, KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(out, CREATE, TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, keys);

    } catch (IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  private static void writePublicKey(Path out, KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(out, CREATE, TRUNCATE_EXISTING)) {
      PemUtils.writePublicKey(os, keys.getPublic());
    } catch (IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  private static KeyPair generateKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new RuntimeException("Failed to generate key pair", e);
    }
  }
}
