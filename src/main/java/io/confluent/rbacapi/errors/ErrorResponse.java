/*
 * Jackson data class for error bodies. The annotated constructor lets the same class be read back
 * from JSON. NON_NULL omits any field left null, so a reply may carry only status, type and
 * message.
 */
package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The JSON body of every error the MDS answers with; fields that are not set are left out. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {

  /**
   * Boxed Integer rather than int, so an unset status can be null and then left out of the JSON.
   */
  @JsonProperty("status_code")
  public final Integer status;

  @JsonProperty("error_code")
  public final Integer errorCode;

  @JsonProperty("type")
  public final String type;

  @JsonProperty("message")
  public final String message;

  /**
   * A null list drops the "errors" key entirely, whereas an empty list would still be written as
   * [].
   */
  @JsonProperty("errors")
  public final List<ErrorDetail> errors;

  @JsonCreator
  public ErrorResponse(@JsonProperty("status_code") Integer status,
                       @JsonProperty("error_code") Integer errorCode,
                       @JsonProperty("type") String type,
                       @JsonProperty("message") String message,
                       @JsonProperty("errors") List<ErrorDetail> errors) {
    this.status = status;
    this.errorCode = errorCode;
    this.type = type;
    this.message = message;
    this.errors = errors;
  }

  /** One of several problems in a request. */
  public static class ErrorDetail {
    @JsonProperty("error_type")
    public final String errorType;

    @JsonProperty("message")
    public final String message;

    @JsonCreator
    public ErrorDetail(@JsonProperty("error_type") String errorType,
                       @JsonProperty("message") String message) {
      this.errorType = errorType;
      this.message = message;
    }
  }
}
