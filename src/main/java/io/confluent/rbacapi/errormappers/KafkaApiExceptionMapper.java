package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * Answers a Kafka API error with an HTTP status and a Kafka REST error code (the HTTP status
 * followed by two digits); the body has the error code and message but no status code.
 */
public class KafkaApiExceptionMapper implements ExceptionMapper<ApiException> {

  private static final int AUTHENTICATION_ERROR_CODE = 40101;
  private static final int AUTHORIZATION_ERROR_CODE = 40301;
  private static final int BROKER_NOT_AVAILABLE_ERROR_CODE = 50302;
  private static final int UNKNOWN_TOPIC_OR_PARTITION_ERROR_CODE = 40403;
  private static final int KAFKA_ERROR_CODE = 40002;

  /** Takes the application's configuration; none of its settings changes the answer yet. */
  public KafkaApiExceptionMapper(RestConfig config) {
  }

  @Override
  public Response toResponse(ApiException exception) {
    Response.Status status;
    int errorCode;
    if (exception instanceof AuthenticationException) {
      status = Response.Status.UNAUTHORIZED;
      errorCode = AUTHENTICATION_ERROR_CODE;
    } else if (exception instanceof AuthorizationException) {
      status = Response.Status.FORBIDDEN;
      errorCode = AUTHORIZATION_ERROR_CODE;
    } else if (exception instanceof BrokerNotAvailableException) {
      status = Response.Status.SERVICE_UNAVAILABLE;
      errorCode = BROKER_NOT_AVAILABLE_ERROR_CODE;
    } else if (exception instanceof UnknownTopicOrPartitionException) {
      status = Response.Status.NOT_FOUND;
      errorCode = UNKNOWN_TOPIC_OR_PARTITION_ERROR_CODE;
    } else {
      status = Response.Status.BAD_REQUEST;
      errorCode = KAFKA_ERROR_CODE;
    }
    return ErrorResponses.json(status.getStatusCode(),
        new ErrorResponse(null, errorCode, null, exception.getMessage(), null));
  }
}
