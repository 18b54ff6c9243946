package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/** Answers a request body that is not well-formed JSON with a 400. */
public class MdsJacksonParseErrorMapper implements ExceptionMapper<JsonParseException> {

  @Override
  public Response toResponse(JsonParseException exception) {
    return ErrorResponses.json(Response.Status.BAD_REQUEST, "JSON PARSING ERROR",
        exception.getMessage());
  }
}
