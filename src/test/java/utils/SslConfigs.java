/*
 * Creates temporary JKS keystores and a truststore for TLS tests and returns their settings as
 * property maps. The constructor gives the client and the server each a fresh RSA key and
 * certificate, then writes both certificates into one shared truststore, so each side trusts the
 * other. serverConfigs also requires client authentication. untrustedClientConfigs builds a new
 * client keystore whose certificate is missing from that truststore. Every store and key uses the
 * same password.
 */
package utils;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.test.TestSslUtils;

public class SslConfigs {
  File trustStore;
  File clientKeystore;
  File serverKeystore;
  String sslPassword = "test1234";

  public SslConfigs() throws Exception {
    trustStore = File.createTempFile("SslTest-truststore", ".jks");
    clientKeystore = File.createTempFile("SslTest-client-keystore", ".jks");
    serverKeystore = File.createTempFile("SslTest-server-keystore", ".jks");

    Map<String, X509Certificate> certs = new HashMap<>();
    createKeystoreWithCert(clientKeystore, "client", certs, sslPassword);
    createKeystoreWithCert(serverKeystore, "server", certs, sslPassword);

    TestSslUtils.createTrustStore(trustStore.getAbsolutePath(), new Password(sslPassword), certs);
  }

  /**
   * Generates an RSA pair and a self-signed certificate for CN=localhost, valid for 30 days,
   * stores them under alias, and records the certificate in certs so the constructor can trust it.
   */
  private void createKeystoreWithCert(File file, String alias, Map<String, X509Certificate> certs,
      String sslPassword) throws Exception {

    KeyPair keypair = TestSslUtils.generateKeyPair("RSA");
    X509Certificate cCert = TestSslUtils.generateCertificate("CN=localhost, O=A client", keypair, 30,
        "SHA1withRSA");
    TestSslUtils.createKeyStore(file.getPath(), new Password(sslPassword), alias, keypair.getPrivate(), cCert);
    certs.put(alias, cCert);
  }

  public Map<String, String> serverConfigs() throws Exception {
    Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", serverKeystore.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    sslConfigs.put("ssl.client.authentication", "REQUIRED");
    return sslConfigs;
  }

  public Map<String, String> clientConfigs() throws Exception {
    Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", clientKeystore.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    return sslConfigs;
  }

  public Map<String, String> untrustedClientConfigs() throws Exception {
    // The certs map here is thrown away, so this client's certificate never reaches the shared
    // truststore and the server cannot verify it.
    File untrustedClient = File.createTempFile("SslTest-client-keystore", ".jks");
    Map<String, X509Certificate> certs = new HashMap<>();
    createKeystoreWithCert(untrustedClient, "client", certs, sslPassword);

    Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", untrustedClient.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    return sslConfigs;
  }
}
