/*
 * Builds a client for the MDS REST API from configuration, in a fixed order: the constructor takes
 * the first bootstrap URL, adds basic credentials when both provider settings match, sets a call
 * timeout, and sets up TLS when a key or trust store location is set under the caller's prefix. It
 * then builds the OkHttp client and the Retrofit API on it. connect() builds a client and probes
 * the MDS with an active-nodes call, closing the client if that call fails. execute() runs API
 * calls and turns error answers into RestClientException, built by error(), wrapped in a
 * RuntimeException. close() releases the OkHttp threads and pooled connections.
 */
package io.confluent.security.auth.client.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.MdsJson;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders.BasicAuthCredentialProviders;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders.HttpCredentialProviders;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.apache.kafka.common.config.ConfigException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A client of the MDS REST API for the security clients: the first of
 * confluent.metadata.bootstrap.server.urls, basic credentials from
 * confluent.metadata.basic.auth.user.info, HTTPS with the JKS key and trust stores of the ssl.*
 * settings (under a prefix that the caller names), confluent.metadata.request.timeout.ms, and
 * errors as {@link RestClientException}.
 */
public class RestClient implements Closeable {

  /**
   * Callers pass this as sslPrefix, so the ssl settings are then read as confluent.metadata.ssl.*.
   */
  public static final String METADATA_PREFIX = "confluent.metadata.";
  public static final String BOOTSTRAP_SERVER_URLS_CONFIG = METADATA_PREFIX + "bootstrap.server.urls";
  public static final String HTTP_CREDENTIALS_PROVIDER_CONFIG = METADATA_PREFIX + "http.auth.credentials.provider";
  public static final String BASIC_CREDENTIALS_PROVIDER_CONFIG = METADATA_PREFIX + "basic.auth.credentials.provider";
  public static final String BASIC_USER_INFO_CONFIG = METADATA_PREFIX + "basic.auth.user.info";
  /**
   * Parsed as a long number of milliseconds; a value that is not a number throws
   * NumberFormatException out of the constructor.
   */
  private static final String REQUEST_TIMEOUT_MS_CONFIG = METADATA_PREFIX + "request.timeout.ms";
  /**
   * These ssl names carry no prefix; the constructor and configureSsl prepend the caller's
   * sslPrefix, so with "" the plain ssl.keystore.location and the other plain ssl names are read.
   */
  private static final String SSL_KEYSTORE_LOCATION_CONFIG = "ssl.keystore.location";
  private static final String SSL_KEYSTORE_PASSWORD_CONFIG = "ssl.keystore.password";
  private static final String SSL_KEY_PASSWORD_CONFIG = "ssl.key.password";
  private static final String SSL_TRUSTSTORE_LOCATION_CONFIG = "ssl.truststore.location";
  private static final String SSL_TRUSTSTORE_PASSWORD_CONFIG = "ssl.truststore.password";

  /**
   * Shared by all instances and used only to parse error bodies.
   */
  private static final ObjectMapper MAPPER = MdsJson.objectMapper();

  private final OkHttpClient httpClient;
  private final RbacRestApi api;
  /**
   * The scheme of the first bootstrap URL; connect() passes it to activeNodes.
   */
  private final String protocol;

  /** A client whose ssl.* settings carry sslPrefix, e.g. {@link #METADATA_PREFIX}. */
  public RestClient(Map<String, ?> configs, String sslPrefix) {
    // Any value type is accepted; only its toString() is used.
    Object urls = configs.get(BOOTSTRAP_SERVER_URLS_CONFIG);
    if (urls == null || urls.toString().trim().isEmpty()) {
      throw new ConfigException(BOOTSTRAP_SERVER_URLS_CONFIG + " is not set");
    }
    String url = urls.toString().split(",")[0].trim();
    try {
      // A malformed URL or an unknown scheme throws MalformedURLException, an IOException, which
      // is rethrown as a ConfigException naming the setting.
      protocol = new URL(url).getProtocol();
    } catch (IOException e) {
      throw new ConfigException(BOOTSTRAP_SERVER_URLS_CONFIG, url, e.getMessage());
    }
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // Both settings must equal exactly "BASIC" and "USER_INFO" as strings; any other value,
    // including other letter case, means no credentials are sent.
    if (HttpCredentialProviders.BASIC.name().equals(configs.get(HTTP_CREDENTIALS_PROVIDER_CONFIG))
        && BasicAuthCredentialProviders.USER_INFO.name().equals(configs.get(BASIC_CREDENTIALS_PROVIDER_CONFIG))) {
      // A missing setting becomes "null", which has no colon and so fails below. The split is at
      // the first colon, so "alice:pa:ss" gives user "alice" and password "pa:ss".
      String userInfo = String.valueOf(configs.get(BASIC_USER_INFO_CONFIG));
      int colon = userInfo.indexOf(':');
      if (colon < 0) {
        throw new ConfigException(BASIC_USER_INFO_CONFIG + " must be user:password");
      }
      RbacRetrofitFactory.basicAuth(builder, userInfo.substring(0, colon), userInfo.substring(colon + 1));
    }
    Object timeoutMs = configs.get(REQUEST_TIMEOUT_MS_CONFIG);
    if (timeoutMs != null) {
      // callTimeout bounds the whole call, connecting, writing and reading, not a single phase.
      builder.callTimeout(Long.parseLong(timeoutMs.toString()), TimeUnit.MILLISECONDS);
    }
    // Without either store location, TLS uses OkHttp's defaults and the default hostname check.
    if (configs.get(sslPrefix + SSL_KEYSTORE_LOCATION_CONFIG) != null
        || configs.get(sslPrefix + SSL_TRUSTSTORE_LOCATION_CONFIG) != null) {
      try {
        configureSsl(builder, configs, sslPrefix);
      } catch (GeneralSecurityException | IOException e) {
        // Unreadable store files or wrong passwords surface at configuration time as a
        // ConfigException.
        throw new ConfigException("The SSL settings " + sslPrefix + "ssl.* are not usable: " + e);
      }
    }
    httpClient = builder.build();
    // The API shares httpClient, so close() also ends the API's connections.
    api = RbacRetrofitFactory.build(url, httpClient);
  }

  /** Presents the key store's key and trusts the trust store's certificates (the JDK's if none). */
  private static void configureSsl(OkHttpClient.Builder builder, Map<String, ?> configs, String prefix)
      throws GeneralSecurityException, IOException {
    // Null when no key store location is set; then no key managers are made and no client
    // certificate is presented.
    KeyStore keyStore = keyStore(configs, prefix + SSL_KEYSTORE_LOCATION_CONFIG,
        prefix + SSL_KEYSTORE_PASSWORD_CONFIG);
    KeyManagerFactory keyManagers = null;
    if (keyStore != null) {
      keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The key password, not the store password, unlocks the private keys; null if it is unset.
      keyManagers.init(keyStore, password(configs.get(prefix + SSL_KEY_PASSWORD_CONFIG)));
    }
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null store, when no trust store location is set, makes the factory use the JDK's default
    // trusted certificates.
    trustManagers.init(keyStore(configs, prefix + SSL_TRUSTSTORE_LOCATION_CONFIG,
        prefix + SSL_TRUSTSTORE_PASSWORD_CONFIG));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers == null ? null : keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    // OkHttp needs the X509 trust manager along with the socket factory; the first one that the
    // factory returns is used.
    builder.sslSocketFactory(context.getSocketFactory(), (X509TrustManager) trustManagers.getTrustManagers()[0]);
    builder.hostnameVerifier(RestClient::verifyHost);
  }

  private static KeyStore keyStore(Map<String, ?> configs, String location, String password)
      throws GeneralSecurityException, IOException {
    if (configs.get(location) == null) {
      return null;
    }
    // Store files must be of type JKS.
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(configs.get(location).toString())) {
      // A null store password loads the store without checking its integrity.
      keyStore.load(in, password(configs.get(password)));
    }
    return keyStore;
  }

  private static char[] password(Object password) {
    return password == null ? null : password.toString().toCharArray();
  }

  /**
   * OkHttp's check of the host against the certificate's subject alternative names; a certificate
   * without any is checked by its common name (CN), as HTTPS did before them.
   */
  private static boolean verifyHost(String host, SSLSession session) {
    // The host is first checked against the subject alternative names.
    if (OkHostnameVerifier.INSTANCE.verify(host, session)) {
      return true;
    }
    try {
      // The first peer certificate is the server's own.
      X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
      // The common name is a fallback only when the certificate has no alternative names at all;
      // one whose names don't match is rejected.
      if (!OkHostnameVerifier.allSubjectAltNames(certificate).isEmpty()) {
        return false;
      }
      // The subject is parsed as an LDAP name; any CN equal to the host, ignoring case, accepts
      // it.
      for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
        if (rdn.getType().equalsIgnoreCase("CN") && host.equalsIgnoreCase(rdn.getValue().toString())) {
          return true;
        }
      }
      return false;
    } catch (SSLPeerUnverifiedException | InvalidNameException e) {
      // An unverified peer or an unparsable subject rejects the host.
      return false;
    }
  }

  public RbacRestApi api() {
    return api;
  }

  /**
   * A client that has asked the MDS for its active nodes, which checks that it answers and takes
   * the credentials; a failure is thrown as a RuntimeException.
   */
  public static RestClient connect(Map<String, ?> configs, String sslPrefix) {
    RestClient restClient = new RestClient(configs, sslPrefix);
    try {
      // Only success matters; the list of active nodes is discarded.
      restClient.execute(restClient.api.activeNodes(restClient.protocol));
      return restClient;
    } catch (RuntimeException e) {
      // Closing before rethrowing keeps a failed probe from leaving threads and connections
      // behind.
      restClient.close();
      throw e;
    }
  }

  /** Runs the call; an error answer or a failure is thrown as a RuntimeException. */
  public <T> T execute(Call<T> call) {
    try {
      // Blocks until the answer arrives or the timeout passes.
      Response<T> response = call.execute();
      if (response.isSuccessful()) {
        return response.body();
      }
      // RestClientException is checked, so it is wrapped; the RuntimeException's message is the
      // cause's text.
      throw new RuntimeException(error(response));
    } catch (IOException e) {
      // Connection failures and timeouts land here.
      throw new RuntimeException("MDS request failed: " + e.getMessage(), e);
    }
  }

  private static RestClientException error(Response<?> response) throws IOException {
    ResponseBody body = response.errorBody();
    ErrorResponse error = null;
    if (body != null) {
      try {
        // The body is parsed as the MDS's JSON error, for its message and error code.
        error = MAPPER.readValue(body.string(), ErrorResponse.class);
      } catch (IOException e) {
        // not the MDS's JSON error: the HTTP status tells
      }
    }
    // Each missing field falls back to the HTTP answer: a 403 with a non-JSON body gives the
    // reason phrase and code 403.
    String message = error != null && error.message != null ? error.message : response.message();
    int errorCode = error != null && error.errorCode != null ? error.errorCode : response.code();
    return new RestClientException(message, errorCode);
  }

  @Override
  public void close() {
    // Shutting the executor down lets its threads end; pooled connections are closed next.
    httpClient.dispatcher().executorService().shutdown();
    httpClient.connectionPool().evictAll();
  }
}
