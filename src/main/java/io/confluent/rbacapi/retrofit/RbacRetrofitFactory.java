/*
 * Builds RbacRestApi proxies over OkHttp. Every build overload ends in the one that takes a
 * client, which normalises the base URL and registers two converters in a fixed order. Basic
 * authentication is an interceptor on the client, so it covers each call the proxy makes.
 */
package io.confluent.rbacapi.retrofit;

import io.confluent.rbacapi.utils.MdsJson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** Builds {@link RbacRestApi} clients for an MDS URL, with or without basic authentication. */
public final class RbacRetrofitFactory {

  private RbacRetrofitFactory() {
  }

  public static RbacRestApi build(String url) {
    // Each call creates its own OkHttpClient, so proxies built this way share no connection pool
    // or threads.
    return build(url, new OkHttpClient());
  }

  public static RbacRestApi build(String url, String user, String password) {
    return build(url, basicAuth(new OkHttpClient.Builder(), user, password).build());
  }

  /** Adds basic credentials to every request of the client that the builder builds. */
  public static OkHttpClient.Builder basicAuth(OkHttpClient.Builder builder, String user, String password) {
    // The credentials are encoded once, outside the interceptor. header() replaces any
    // Authorization header already on the request instead of adding a second one.
    String credentials = Credentials.basic(user, password);
    return builder.addInterceptor(chain -> chain.proceed(
        chain.request().newBuilder().header("Authorization", credentials).build()));
  }

  public static RbacRestApi build(String url, OkHttpClient client) {
    return new Retrofit.Builder()
        .baseUrl(url.endsWith("/") ? url : url + "/")
        .client(client)
        .addConverterFactory(new PlainTextConverterFactory())
        .addConverterFactory(JacksonConverterFactory.create(MdsJson.objectMapper()))
        .build()
        .create(RbacRestApi.class);
  }

  /** Reads String bodies (the metadata cluster id) as plain text. */
  private static final class PlainTextConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
      // Returning null declines every other type, so Retrofit moves on to the Jackson factory.
      return type == String.class ? ResponseBody::string : null;
    }
  }
}
