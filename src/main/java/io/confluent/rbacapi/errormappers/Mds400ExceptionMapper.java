package io.confluent.rbacapi.errormappers;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/** Answers JAX-RS client errors (4xx) with their status and message. */
public class Mds400ExceptionMapper implements ExceptionMapper<ClientErrorException> {

  @Override
  public Response toResponse(ClientErrorException exception) {
    return ErrorResponses.json(exception.getResponse().getStatusInfo(),
        Response.Status.Family.CLIENT_ERROR.toString(), exception.getMessage());
  }
}
