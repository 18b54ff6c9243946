package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/** Answers a request body that does not map to the expected JSON shape with a 400. */
public class MdsJacksonProcessingErrorMapper implements ExceptionMapper<JsonProcessingException> {

  @Override
  public Response toResponse(JsonProcessingException exception) {
    return ErrorResponses.json(Response.Status.BAD_REQUEST, "JSON PROCESSING ERROR",
        exception.getMessage());
  }
}
