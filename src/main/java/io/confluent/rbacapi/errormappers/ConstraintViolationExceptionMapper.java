/*
 * Maps a bean validation failure to a 400 JSON error of type INVALID REQUEST DATA.
 */
package io.confluent.rbacapi.errormappers;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/** Answers a request that fails bean validation with a 400 listing what is wrong. */
public class ConstraintViolationExceptionMapper
    implements ExceptionMapper<ConstraintViolationException> {

  @Override
  public Response toResponse(ConstraintViolationException exception) {
    // The violations' messages are sorted and joined by "; ", so the text is the same whatever
    // order they arrive in; for example, b and a give "a; b". With no violations, the exception's
    // own message is used.
    String message = exception.getConstraintViolations() == null
        || exception.getConstraintViolations().isEmpty()
        ? exception.getMessage()
        : exception.getConstraintViolations().stream()
            .map(ConstraintViolation::getMessage)
            .sorted()
            .collect(Collectors.joining("; "));
    return ErrorResponses.json(Response.Status.BAD_REQUEST, "INVALID REQUEST DATA", message);
  }
}
