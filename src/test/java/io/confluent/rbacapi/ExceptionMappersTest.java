/*
 * Feeds each exception mapper a known exception and checks the HTTP status and the ErrorResponse
 * entity it builds. The mappers are created once in a class-level setup and shared by all tests.
 * The Kafka execution mapper is given the uncaught-exception mapper as a collaborator. Data
 * providers supply rows of expected values plus an exception or a thrower, so one test method runs
 * once per row. The Jersey and Jackson tests cast the entity straight to ErrorResponse, while the
 * Kafka tests round-trip it through JSON before checking its fields.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import utils.MdsJsonUtil;

@RunWith(DataProviderRunner.class)
public class ExceptionMappersTest {
  private static MdsUncaughtExceptionMapper mdsUncaughtExceptionMapper;
  private static TimeoutExceptionMapper timeoutExceptionMapper;
  private static Mds400ExceptionMapper mds400ExceptionMapper;
  private static MdsJacksonProcessingErrorMapper mdsJacksonProcessingErrorMapper;
  private static MdsJacksonParseErrorMapper mdsJacksonParseErrorMapper;
  private static KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private static KafkaExecutionExceptionMapper kafkaExecutionExceptionMapper;

  /**
   * Runs once before any test. The uncaught mapper must be built before the execution mapper,
   * because it is passed into that mapper's constructor; swapping the order would pass null
   * instead.
   */
  @BeforeClass
  public static void setUp() {
    mdsUncaughtExceptionMapper = new MdsUncaughtExceptionMapper();

    timeoutExceptionMapper = new TimeoutExceptionMapper();

    mds400ExceptionMapper = new Mds400ExceptionMapper();


    mdsJacksonParseErrorMapper = new MdsJacksonParseErrorMapper();
    mdsJacksonProcessingErrorMapper = new MdsJacksonProcessingErrorMapper();
    // Both Kafka mappers get a RestConfig built from the base definition with no property
    // overrides, so they see its default values.
    kafkaApiExceptionMapper = new KafkaApiExceptionMapper(
        new RestConfig(RestConfig.baseConfigDef())
    );
    kafkaExecutionExceptionMapper = new KafkaExecutionExceptionMapper(
        new RestConfig(RestConfig.baseConfigDef()), mdsUncaughtExceptionMapper
    );


  }

  /**
   * A TimeoutException with no message must map to 500 and the fixed text "Server Timeout". The
   * status is expected both on the response and in the entity's status field.
   */
  @Test
  public void testTimeoutException() {
    Response response = timeoutExceptionMapper.toResponse(new TimeoutException());
    Assert.assertNotNull(response);
    Assert.assertEquals(500L, response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
    Assert.assertEquals(500L, errorResponse.status.intValue());
    Assert.assertEquals("Server Timeout", errorResponse.message);
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  /**
   * The exact-match check on "Server Error" means the RuntimeException's own message, "Test
   * Exception", must not be carried into the response text.
   */
  @Test
  public void testUncaughtException() {

    Response response = mdsUncaughtExceptionMapper.toResponse(
        new RuntimeException("Test Exception")
    );
    Assert.assertNotNull(response);
    Assert.assertEquals(500L, response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
    Assert.assertEquals(500L, errorResponse.status.intValue());
    Assert.assertEquals("Server Error", errorResponse.message);
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  /**
   * Rows of expected status, expected message fragment and Jersey exception. In the first five
   * rows the exception's own message is expected in the output. For NotAllowedException the string
   * argument is an allowed method, and for NotAuthorizedException it is an authentication
   * challenge, so neither is a message. Those two rows therefore look for the status reason phrase
   * instead.
   */
  @DataProvider
  public static Object[][] jerseyExceptions() {
    return new Object[][] {
        {
            Response.Status.BAD_REQUEST, "PANTS",
            new BadRequestException("PANTS")
        },
        {
            Response.Status.FORBIDDEN, "PANTS",
            new ForbiddenException("PANTS")
        },
        {
            Response.Status.NOT_ACCEPTABLE, "PANTS",
            new NotAcceptableException("PANTS")
        },
        {
            Response.Status.NOT_FOUND, "PANTS",
            new NotFoundException("PANTS")
        },
        {
            Response.Status.UNSUPPORTED_MEDIA_TYPE, "PANTS",
            new NotSupportedException("PANTS")
        },
        {
            Response.Status.METHOD_NOT_ALLOWED, "Method Not Allowed",
            new NotAllowedException("PANTS", new String[0])
        },
        {
            Response.Status.UNAUTHORIZED, "Unauthorized",
            new NotAuthorizedException("PANTS", new Object[0])
        },
    };
  }

  /**
   * The mapper must copy the exception's status into both the response and the entity. The message
   * is checked with contains, so extra text around the fragment is allowed.
   */
  @Test
  @UseDataProvider("jerseyExceptions")
  public void testJerseyExceptions(Response.Status expectedStatus,
                                   String expectedMessage,
                                   ClientErrorException exception) {
    Response response = mds400ExceptionMapper.toResponse(exception);
    Assert.assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
    Assert.assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  /**
   * Rows of expected HTTP status, expected Kafka error code, message fragment and Kafka
   * ApiException. In every row the error code begins with the three-digit status; for example, 403
   * FORBIDDEN pairs with 40301 for AuthorizationException. UnknownServerException is expected as
   * 400 with 40002, not as a 5xx.
   */
  @DataProvider
  public static Object[][] kafkaApiExceptions() {
    return new Object[][] {
        {
            Response.Status.UNAUTHORIZED, 40101, "PANTS",
            new AuthenticationException("PANTS")
        },
        {
            Response.Status.FORBIDDEN, 40301, "PANTS",
            new AuthorizationException("PANTS")
        },
        {
            Response.Status.SERVICE_UNAVAILABLE, 50302, "PANTS",
            new BrokerNotAvailableException("PANTS")
        },
        {
            Response.Status.BAD_REQUEST, 40002, "PANTS",
            new UnknownServerException("PANTS")
        },
        {
            Response.Status.NOT_FOUND, 40403, "PANTS",
            new UnknownTopicOrPartitionException("PANTS")
        },
    };
  }

  /**
   * The entity is written to JSON and read back as ErrorResponse, so the assertions check the
   * serialized form rather than the Java object the mapper built. Any field that does not
   * serialize would read back null here.
   */
  @Test
  @UseDataProvider("kafkaApiExceptions")
  public void testKafkaApiExceptions(Response.Status expectedStatus,
                                     int expectedErrorCode,
                                     String expectedMessage,
                                     ApiException exception) throws IOException {
    Response response = kafkaApiExceptionMapper.toResponse(exception);
    Assert.assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());
    String errorJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorJsonStr,
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet",
        errorResponse.status);
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  /**
   * Reuses the Kafka rows but wraps each ApiException as the cause of an ExecutionException whose
   * own message is "Shoes". The expected status, code and message all come from the cause, so the
   * mapper must report the wrapped exception, not the outer one.
   */
  @Test
  @UseDataProvider("kafkaApiExceptions")
  public void testWrappedKafkaExecutionExceptions(Response.Status expectedStatus,
                                     int expectedErrorCode,
                                     String expectedMessage,
                                     ApiException exception) throws IOException {
    ExecutionException ee = new ExecutionException("Shoes", exception);

    Response response = kafkaExecutionExceptionMapper.toResponse(ee);
    Assert.assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());
    String errorJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorJsonStr,
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet",
        errorResponse.status);
    Assert.assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }


  /**
   * Each row pairs an expected message fragment and exception class name with a JacksonThrower
   * that feeds bad input to the parser. The first input has a key with no colon or value. The
   * second is well formed but names a property that Scope does not have. The third is missing its
   * closing brace.
   */
  @DataProvider
  public static Object[][] jacksonProcessingExceptions() {
    return new Object[][] {
        {
            "PANTS", JsonParseException.class.getCanonicalName(),
            new JacksonThrower() {
              @Override
              public void throwException() throws IOException {
                MdsJsonUtil.deserializeJavason("{ 'PANTS' }", new TypeReference<Map>() { });
              }
            }
        },
        {
            "PANTS", UnrecognizedPropertyException.class.getCanonicalName(),
            new JacksonThrower() {
              @Override
              public void throwException() throws IOException {
                MdsJsonUtil.deserializeJavason(
                    "{ 'PANTS' : 'SHOES' }", new TypeReference<Scope>() { }
                );
              }
            }
        },
        {
            "PANTS", JsonEOFException.class.getCanonicalName(),
            new JacksonThrower() {
              @Override
              public void throwException() throws IOException {
                MdsJsonUtil.deserializeJavason(
                    "{ 'PANTS' : 'SHOES'", new TypeReference<Scope>() { }
                );
              }
            }
        }
    };
  }

  /**
   * The class-name check confirms which Jackson subtype was thrown before it is mapped. The
   * processing mapper is expected to give 400 and the type "JSON PROCESSING ERROR" for all three
   * subtypes, including the parse and end-of-input ones.
   */
  @Test
  @UseDataProvider("jacksonProcessingExceptions")
  public void testJacksonProcessingExceptions(
      String expectedMessage,
      String expectedCanonicalClassName,
      JacksonThrower jacksonThrower) {
    try {
      jacksonThrower.throwException();
    } catch (JsonProcessingException jpe) {
      Assert.assertEquals(expectedCanonicalClassName, jpe.getClass().getCanonicalName());
      Response response = mdsJacksonProcessingErrorMapper.toResponse(jpe);
      Assert.assertNotNull(response);
      Assert.assertEquals(400L, response.getStatus());
      ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
      Assert.assertEquals(400L, errorResponse.status.intValue());
      Assert.assertTrue(errorResponse.message.contains(expectedMessage));
      Assert.assertEquals("JSON PROCESSING ERROR", errorResponse.type);
      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);
    } catch (IOException e) {
      Assert.fail("Should not actually catch an IOException");
    }
  }

  /**
   * The input has no comma between the path array and the clusters key, so the parser meets an
   * unexpected character. The parse mapper must return 400 and the type "JSON PARSING ERROR", and
   * must keep Jackson's "Unexpected character" text in the message.
   */
  @Test
  public void testJacksonParseExceptions() {
    try {
      MdsJsonUtil.deserializeJavason(
          "{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'aaa' } }",
          new TypeReference<Scope>() { }
      );
    } catch (JsonParseException jpe) {
      Assert.assertEquals(
          JsonParseException.class.getCanonicalName(), jpe.getClass().getCanonicalName()
      );
      Response response = mdsJacksonParseErrorMapper.toResponse(jpe);
      Assert.assertNotNull(response);
      Assert.assertEquals(400L, response.getStatus());
      ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
      Assert.assertEquals(400L, errorResponse.status.intValue());
      Assert.assertTrue(errorResponse.message.contains("Unexpected character"));
      Assert.assertEquals("JSON PARSING ERROR", errorResponse.type);
      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);
    } catch (IOException e) {
      Assert.fail("Should not actually catch an IOException");
    }
  }


  /**
   * Lets a data-provider row carry parsing code to run later inside the test. throwException
   * declares IOException so that the deserialize calls compile inside the anonymous classes.
   */
  public interface JacksonThrower {
    void throwException() throws IOException;
  }
}
