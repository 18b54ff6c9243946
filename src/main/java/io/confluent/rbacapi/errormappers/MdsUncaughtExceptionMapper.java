/*
 * Catch-all mapper for Throwable. JAX-RS picks the mapper whose exception type is nearest, so this
 * one only gets exceptions that no closer mapper takes.
 */
package io.confluent.rbacapi.errormappers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Answers any exception that no other mapper handles with a 500, logging it. */
public class MdsUncaughtExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger log = LoggerFactory.getLogger(MdsUncaughtExceptionMapper.class);

  @Override
  public Response toResponse(Throwable exception) {
    // The full exception goes only to the log; the reply carries just "Server Error", so stack
    // details stay out of the body.
    log.error("Request failed", exception);
    return ErrorResponses.json(Response.Status.INTERNAL_SERVER_ERROR,
        Response.Status.Family.SERVER_ERROR.toString(), "Server Error");
  }
}
