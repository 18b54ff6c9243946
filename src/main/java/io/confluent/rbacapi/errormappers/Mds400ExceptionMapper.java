/*
 * Turns a JAX-RS client error into a JSON error reply through ErrorResponses.json, keeping the
 * exception's own status and message and using the client-error family name as the type.
 */
package io.confluent.rbacapi.errormappers;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/** Answers JAX-RS client errors (4xx) with their status and message, and a 401 with its challenge. */
public class Mds400ExceptionMapper implements ExceptionMapper<ClientErrorException> {

  @Override
  public Response toResponse(ClientErrorException exception) {
    Response response = ErrorResponses.json(exception.getResponse().getStatusInfo(),
        Response.Status.Family.CLIENT_ERROR.toString(), exception.getMessage());
    // The reply is rebuilt from status, type and message alone, so a WWW-Authenticate challenge,
    // such as the Basic one from the authentication filter, is copied across only when the
    // exception's response has one.
    String challenge = exception.getResponse().getHeaderString(HttpHeaders.WWW_AUTHENTICATE);
    return challenge == null ? response
        : Response.fromResponse(response).header(HttpHeaders.WWW_AUTHENTICATE, challenge).build();
  }
}
