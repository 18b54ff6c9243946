package utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.utils.MdsJson;

import java.io.IOException;

/** JSON helpers for tests, on the JSON settings of the MDS. */
public class MdsJsonUtil {

  /**
   * The mapper of the MDS, so tests see the same names and order as served JSON.
   */
  private static final ObjectMapper MAPPER = MdsJson.objectMapper();

  public static <T> T deserializeJson(String json, TypeReference<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  /** Reads JSON written with single quotes, which are taken as double quotes. */
  public static <T> T deserializeJavason(String javason, TypeReference<T> type) throws IOException {
    // Every single quote is replaced, inside values too, so no value can hold an apostrophe.
    return deserializeJson(javason.replace("'", "\""), type);
  }

  public static String toJson(Object value) throws JsonProcessingException {
    return MAPPER.writeValueAsString(value);
  }

  public static String toPrettyJson(Object value) throws JsonProcessingException {
    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
  }
}
