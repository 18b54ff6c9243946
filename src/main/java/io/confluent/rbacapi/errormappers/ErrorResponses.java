package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Builds the JSON responses of the exception mappers. */
final class ErrorResponses {

  private ErrorResponses() {
  }

  /** A response of the given HTTP status whose JSON body is {@code body}. */
  static Response json(int httpStatus, ErrorResponse body) {
    return Response.status(httpStatus)
        .entity(body)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }

  /** A response whose body repeats the HTTP status and carries a type and a message. */
  static Response json(Response.StatusType status, String type, String message) {
    int code = status.getStatusCode();
    return json(code, new ErrorResponse(code, null, type, message, null));
  }
}
