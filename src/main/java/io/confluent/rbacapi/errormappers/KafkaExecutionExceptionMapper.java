/*
 * Unwraps an ExecutionException one level: a Kafka ApiException cause gets the Kafka API mapping,
 * and anything else goes to the shared uncaught mapper.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;

/**
 * Answers a failed asynchronous call: a Kafka API error as {@link KafkaApiExceptionMapper} does,
 * any other cause as an uncaught error.
 */
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {

  private final KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private final MdsUncaughtExceptionMapper uncaughtExceptionMapper;

  public KafkaExecutionExceptionMapper(RestConfig config,
                                       MdsUncaughtExceptionMapper uncaughtExceptionMapper) {
    // Builds its own Kafka API mapper from the same config, separate from the one the application
    // registers.
    this.kafkaApiExceptionMapper = new KafkaApiExceptionMapper(config);
    this.uncaughtExceptionMapper = uncaughtExceptionMapper;
  }

  @Override
  public Response toResponse(ExecutionException exception) {
    // Only the direct cause is checked; an ApiException nested deeper, or a null cause, takes the
    // uncaught path with the whole ExecutionException.
    if (exception.getCause() instanceof ApiException) {
      return kafkaApiExceptionMapper.toResponse((ApiException) exception.getCause());
    }
    return uncaughtExceptionMapper.toResponse(exception);
  }
}
