// Stand-in for Confluent's common security utilities (not published):
// io.confluent.common.security.util.PemUtils, PEM key files on BouncyCastle.
package io.confluent.common.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/** Writes and reads PEM encoded keys; streams are flushed but left open for the caller. */
public final class PemUtils {

  private PemUtils() {
  }

  /** Writes the key as a PEM {@code PUBLIC KEY}. */
  public static void writePublicKey(OutputStream out, PublicKey key) throws IOException {
    writePem(out, key);
  }

  /** Writes the key pair as its PEM private key, from which both keys can be read back. */
  public static void writeKeyPair(OutputStream out, KeyPair keyPair) throws IOException {
    writePem(out, keyPair);
  }

  /** Reads a key pair written by {@link #writeKeyPair} (a PEM private key such as RSA's). */
  public static KeyPair loadKeyPair(InputStream in) throws IOException {
    PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII));
    Object pem = parser.readObject();
    if (!(pem instanceof PEMKeyPair)) {
      throw new IOException("PEM input holds no key pair: "
          + (pem == null ? "nothing" : pem.getClass().getSimpleName()));
    }
    return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pem);
  }

  private static void writePem(OutputStream out, Object object) throws IOException {
    JcaPEMWriter writer =
        new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
    writer.writeObject(object);
    writer.flush();
  }
}
