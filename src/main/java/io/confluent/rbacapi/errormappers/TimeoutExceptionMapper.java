/*
 * Maps a java.util.concurrent.TimeoutException, such as one raised while awaiting a write future
 * in the resources, to a 500 JSON error.
 */
package io.confluent.rbacapi.errormappers;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Answers a request that timed out waiting for another component with a 500. */
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {

  private static final Logger log = LoggerFactory.getLogger(TimeoutExceptionMapper.class);

  @Override
  public Response toResponse(TimeoutException exception) {
    // Logged at warn rather than error, and answered with "Server Timeout" so that clients can
    // tell it apart from the generic 500.
    log.warn("Request timed out", exception);
    return ErrorResponses.json(Response.Status.INTERNAL_SERVER_ERROR,
        Response.Status.Family.SERVER_ERROR.toString(), "Server Timeout");
  }
}
