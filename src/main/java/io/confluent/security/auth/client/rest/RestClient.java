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
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.apache.kafka.common.config.ConfigException;
import retrofit2.Call;
import retrofit2.Response;

/**
 * A client of the MDS REST API for the security clients: the first of
 * confluent.metadata.bootstrap.server.urls, basic credentials from
 * confluent.metadata.basic.auth.user.info, and errors as {@link RestClientException}.
 */
public class RestClient implements Closeable {

  public static final String METADATA_PREFIX = "confluent.metadata.";
  public static final String BOOTSTRAP_SERVER_URLS_CONFIG = METADATA_PREFIX + "bootstrap.server.urls";
  public static final String HTTP_CREDENTIALS_PROVIDER_CONFIG = METADATA_PREFIX + "http.auth.credentials.provider";
  public static final String BASIC_CREDENTIALS_PROVIDER_CONFIG = METADATA_PREFIX + "basic.auth.credentials.provider";
  public static final String BASIC_USER_INFO_CONFIG = METADATA_PREFIX + "basic.auth.user.info";

  private static final ObjectMapper MAPPER = MdsJson.objectMapper();

  private final OkHttpClient httpClient;
  private final RbacRestApi api;
  private final String protocol;

  public RestClient(Map<String, ?> configs) {
    Object urls = configs.get(BOOTSTRAP_SERVER_URLS_CONFIG);
    if (urls == null || urls.toString().trim().isEmpty()) {
      throw new ConfigException(BOOTSTRAP_SERVER_URLS_CONFIG + " is not set");
    }
    String url = urls.toString().split(",")[0].trim();
    try {
      protocol = new URL(url).getProtocol();
    } catch (IOException e) {
      throw new ConfigException(BOOTSTRAP_SERVER_URLS_CONFIG, url, e.getMessage());
    }
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    if (HttpCredentialProviders.BASIC.name().equals(configs.get(HTTP_CREDENTIALS_PROVIDER_CONFIG))
        && BasicAuthCredentialProviders.USER_INFO.name().equals(configs.get(BASIC_CREDENTIALS_PROVIDER_CONFIG))) {
      String userInfo = String.valueOf(configs.get(BASIC_USER_INFO_CONFIG));
      int colon = userInfo.indexOf(':');
      if (colon < 0) {
        throw new ConfigException(BASIC_USER_INFO_CONFIG + " must be user:password");
      }
      RbacRetrofitFactory.basicAuth(builder, userInfo.substring(0, colon), userInfo.substring(colon + 1));
    }
    httpClient = builder.build();
    api = RbacRetrofitFactory.build(url, httpClient);
  }

  public RbacRestApi api() {
    return api;
  }

  /** Asks the MDS for its active nodes, which checks that it answers and takes the credentials. */
  public void verifyConnection() {
    execute(api.activeNodes(protocol));
  }

  /** Runs the call; an error answer or a failure is thrown as a RuntimeException. */
  public <T> T execute(Call<T> call) {
    try {
      Response<T> response = call.execute();
      if (response.isSuccessful()) {
        return response.body();
      }
      throw new RuntimeException(error(response));
    } catch (IOException e) {
      throw new RuntimeException("MDS request failed: " + e.getMessage(), e);
    }
  }

  private static RestClientException error(Response<?> response) throws IOException {
    ResponseBody body = response.errorBody();
    ErrorResponse error = null;
    if (body != null) {
      try {
        error = MAPPER.readValue(body.string(), ErrorResponse.class);
      } catch (IOException e) {
        // not the MDS's JSON error: the HTTP status tells
      }
    }
    String message = error != null && error.message != null ? error.message : response.message();
    int errorCode = error != null && error.errorCode != null ? error.errorCode : response.code();
    return new RestClientException(message, response.code(), errorCode);
  }

  @Override
  public void close() {
    httpClient.dispatcher().executorService().shutdown();
    httpClient.connectionPool().evictAll();
  }
}
