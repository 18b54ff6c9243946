/*
 * Checks how request, result and error types convert to and from JSON through MdsJsonUtil. Most
 * tests parse a single-quoted JSON string with deserializeJavason and assert the resulting fields.
 * They then write the object back with toPrettyJson and look for keys or values in the text. Those
 * output checks use substring matching, so they test only whether a word is present or absent, not
 * the layout. The OperationGuidelines tests compare against objects built by hand, so they rely on
 * that type's equals.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.junit.Test;

import utils.MdsJsonUtil;
import utils.ScopeBuilder;

public class ObjectMappingTest {
  /**
   * A scope built with only a Kafka cluster has an empty path, and the serialized form must leave
   * the path key out. The word "path" appearing anywhere in the output, even inside another key or
   * value, would fail this test.
   */
  @Test
  public void testScopeDoesNotContainPathWhenEmpty() throws IOException {
    Scope testScope = ScopeBuilder.withKafka("KID").build();

    String scopeJson = MdsJsonUtil.toPrettyJson(testScope);
    Assert.assertFalse(scopeJson.contains("path"));
  }

  /**
   * Scope.Builder takes path segments as constructor arguments; with two segments present, the
   * path key must be written.
   */
  @Test
  public void testScopeDoesContainPathWhenThereIsData() throws IOException {
    Scope testScopeWithPath = new Scope.Builder("path1", "path2")
        .withKafkaCluster("KID")
        .build();

    String scopeJson = MdsJsonUtil.toPrettyJson(testScopeWithPath);
    Assert.assertTrue(scopeJson.contains("path"));
  }


  /**
   * Each action nests a scope holding a clusters map. The resource type is compared against a
   * ResourceType built from the text "Topic", and the cluster id is read through
   * scope().clusters(). The principal must then survive a write back to JSON.
   */
  @Test
  public void testAuthorizeRequestJacksoning() throws IOException {
    String javason = "{'userPrincipal': 'User:Bob', 'actions' : " +
        "[ {'scope' : { 'clusters': { 'kafka-cluster' : 'A' } }," +
        "'resourceName':'Topic-Clicks','resourceType':'Topic','operation': 'TopicRead'} " +
        "]}";
    AuthorizeRequest ar = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<AuthorizeRequest>() {
        }
    );
    Assert.assertNotNull(ar);
    Assert.assertEquals("User:Bob", ar.userPrincipal);
    Assert.assertEquals(new ResourceType("Topic"), ar.actions.get(0).resourceType());
    Assert.assertEquals("A", ar.actions.get(0).scope().clusters().get("kafka-cluster"));

    String json = MdsJsonUtil.toPrettyJson(ar);
    Assert.assertNotNull(json);
    Assert.assertTrue(json.contains("User:Bob"));

  }


  /**
   * The list order must survive the round trip, so index 0 is ALLOWED and index 1 is DENIED. Their
   * names are expected in the JSON text.
   */
  @Test
  public void testAuthorizeResultJacksoning() throws IOException {
    String jsonStr = MdsJsonUtil.toPrettyJson(
        Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED)
    );
    Assert.assertNotNull(jsonStr);
    Assert.assertTrue(jsonStr.contains("ALLOWED"));
    Assert.assertTrue(jsonStr.contains("DENIED"));

    List<AuthorizeResult> results = MdsJsonUtil.deserializeJson(
        jsonStr,
        new TypeReference<List<AuthorizeResult>>() {
        }
    );
    Assert.assertNotNull(results);
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(1));
  }

  /**
   * Only the Kafka cluster id is given. The other three cluster-id lists must come back empty
   * rather than null, or the isEmpty calls would throw. Those empty lists are still written out,
   * since their hyphenated keys are expected in the JSON.
   */
  @Test
  public void testDietVisibilityRequest() throws IOException {
    String javason = "{'kafka-cluster': 'KID'}";

    VisibilityRequest vr = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<VisibilityRequest>() {
        }
    );
    Assert.assertNotNull(vr);
    Assert.assertEquals("KID", vr.kafkaClusterId);
    Assert.assertTrue(vr.connectClusterIds.isEmpty());
    Assert.assertTrue(vr.schemaRegistryClusterIds.isEmpty());
    Assert.assertTrue(vr.ksqlClusterIds.isEmpty());

    String json = MdsJsonUtil.toPrettyJson(vr);

    Assert.assertNotNull(json);
    Assert.assertTrue(json.contains("KID"));
    Assert.assertTrue(json.contains("connect-clusters"));
    Assert.assertTrue(json.contains("schema-registry-clusters"));
    Assert.assertTrue(json.contains("ksql-clusters"));


  }

  /**
   * Each list key holds one id, and each id must land in its own list, 1 element each. Each must
   * then come back out under the same hyphenated key.
   */
  @Test
  public void testWholeMilkVisibilityRequest() throws IOException {
    String javason = "{'kafka-cluster': 'KID', " +
        " 'connect-clusters': [ 'C1' ], " +
        " 'schema-registry-clusters': [ 'S1' ], " +
        " 'ksql-clusters': [ 'K1' ]" +
        "}";

    VisibilityRequest vr = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<VisibilityRequest>() {
        }
    );
    Assert.assertNotNull(vr);
    Assert.assertEquals("KID", vr.kafkaClusterId);
    Assert.assertEquals(1L, vr.connectClusterIds.size());
    Assert.assertEquals("C1", vr.connectClusterIds.get(0));
    Assert.assertEquals(1L, vr.schemaRegistryClusterIds.size());
    Assert.assertEquals("S1", vr.schemaRegistryClusterIds.get(0));
    Assert.assertEquals(1L, vr.ksqlClusterIds.size());
    Assert.assertEquals("K1", vr.ksqlClusterIds.get(0));

    String json = MdsJsonUtil.toPrettyJson(vr);

    Assert.assertNotNull(json);
    Assert.assertTrue(json.contains("KID"));
    Assert.assertTrue(json.contains("connect-clusters"));
    Assert.assertTrue(json.contains("C1"));
    Assert.assertTrue(json.contains("schema-registry-clusters"));
    Assert.assertTrue(json.contains("S1"));
    Assert.assertTrue(json.contains("ksql-clusters"));
    Assert.assertTrue(json.contains("K1"));

  }


  /**
   * status_code arrives as the quoted string "500" but is read into the numeric status field. The
   * absent type and errors stay null and must be left out of the output, so neither word may
   * appear anywhere in the JSON.
   */
  @Test
  public void testSmallErrorResponse() throws IOException {
    String javason = "{ 'status_code': '500', 'message': 'busted' }";

    ErrorResponse er = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<ErrorResponse>() {
        }
    );

    Assert.assertEquals(500L, er.status.intValue());
    Assert.assertEquals("busted", er.message);
    Assert.assertNull(er.type);
    Assert.assertNull(er.errors);

    String json = MdsJsonUtil.toPrettyJson(er);
    Assert.assertTrue(json.contains("500"));
    Assert.assertTrue(json.contains("busted"));
    Assert.assertFalse(json.contains("type"));
    Assert.assertFalse(json.contains("errors"));
  }

  /**
   * Each errors entry's error_type lands in errorType. Input order is kept, so entry 0 holds the
   * ResourceType error and entry 1 the Operation error.
   */
  @Test
  public void testBigErrorResponse() throws IOException {
    String javason = "{ 'status_code': '400', 'message': 'Bad Request',"
        + "'type': 'Invalid Body',"
        + "'errors': [ "
        + "  { 'error_type': 'Invalid ResourceType',"
        + "     'message' : 'Pants is not a valid ResourceType' },"
        + "  { 'error_type': 'Invalid Operation',"
        + "     'message' : 'Launch is not a valid Operation' }"
        + "]}";

    ErrorResponse er = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<ErrorResponse>() {
        }
    );

    Assert.assertEquals(400L, er.status.intValue());
    Assert.assertEquals("Bad Request", er.message);
    Assert.assertEquals("Invalid Body", er.type);
    Assert.assertNotNull(er.errors);
    Assert.assertEquals(2L, er.errors.size());
    Assert.assertEquals("Invalid ResourceType", er.errors.get(0).errorType);
    Assert.assertEquals("Invalid Operation", er.errors.get(1).errorType);
    Assert.assertEquals("Pants is not a valid ResourceType", er.errors.get(0).message);
    Assert.assertEquals("Launch is not a valid Operation", er.errors.get(1).message);


    String json = MdsJsonUtil.toPrettyJson(er);
    Assert.assertTrue(json.contains("400"));
    Assert.assertTrue(json.contains("Bad Request"));
    Assert.assertTrue(json.contains("Invalid Body"));
    Assert.assertTrue(json.contains("Pants"));
    Assert.assertTrue(json.contains("Launch"));
  }


  /**
   * An empty resourcePatterns array must produce an object equal to one built with ANY and
   * Collections.emptyList().
   */
  @Test
  public void testGuidelinesPojoSimple() throws IOException {
    String javason = "{ 'result' : 'ANY', 'resourcePatterns' : [ ] }";
    RoleBindingProcessing.OperationGuidelines jacksonOG = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<RoleBindingProcessing.OperationGuidelines>() {
        }
    );

    Assert.assertEquals(
        new RoleBindingProcessing.OperationGuidelines(
            RoleBindingProcessing.OperationsResult.ANY,
            Collections.emptyList()
        ),
        jacksonOG
    );
  }


  /**
   * Each pattern's resourceType, name and patternType fill the ResourcePattern constructor
   * arguments in that order. LITERAL and PREFIXED are read as PatternType names. The expected list
   * follows the input order.
   */
  @Test
  public void testGuidelinesPojoComplex() throws IOException {
    String javason = "{ "
        + " 'result' : 'SOME', "
        + "  'resourcePatterns' : [ "
        + "{ "
        + "     'resourceType' : 'Topic', "
        + "     'name' : 'rainbowroll', "
        + "     'patternType' : 'LITERAL' "
        + "}, { "
        + " 'resourceType' : 'Topic', "
        + "     'name' : 'sushi', "
        + "     'patternType' : 'PREFIXED'"
        + "} ]"
        + "}";

    RoleBindingProcessing.OperationGuidelines jacksonOG = MdsJsonUtil.deserializeJavason(
        javason,
        new TypeReference<RoleBindingProcessing.OperationGuidelines>() {
        }
    );

    RoleBindingProcessing.OperationGuidelines expected = new RoleBindingProcessing.OperationGuidelines(
        RoleBindingProcessing.OperationsResult.SOME,
        Arrays.asList(
            new ResourcePattern("Topic", "rainbowroll", PatternType.LITERAL),
            new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)
        )
    );

    Assert.assertEquals(expected, jacksonOG);

  }
}
