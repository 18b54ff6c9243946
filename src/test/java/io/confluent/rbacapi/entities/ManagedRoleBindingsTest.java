/*
 * Tests JSON round trips of ManagedRoleBindings for one scope. One test serializes an empty
 * instance, one fills it with a cluster binding and two resource bindings for a single principal
 * and checks both compact and pretty output, and one reads that JSON back. The pretty output is
 * compared as exact strings, so spacing, field order and key names must stay fixed. The
 * deserialization test then checks that lookups by KafkaPrincipal and list order survive the round
 * trip.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;

import junit.framework.TestCase;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.junit.Test;

import utils.MdsJsonUtil;
import utils.ScopeBuilder;

public class ManagedRoleBindingsTest {

  /**
   * As a map key this principal is written as "User:u1".
   */
  private static final KafkaPrincipal USER = new KafkaPrincipal("User", "u1");
  /**
   * The scope holds only a Kafka cluster id, which appears in JSON as
   * scope.clusters.kafka-cluster.
   */
  private static final Scope SCOPE = ScopeBuilder.withKafka("kafka1").build();

  @Test
  public void testEmptyManagedRoleBindings() throws JsonProcessingException {
    ManagedRoleBindings managedBindings =  new ManagedRoleBindings(SCOPE);
    // With no bindings the scope is still written, and both binding maps come out as "{ }" rather
    // than being left out.
    String result = MdsJsonUtil.toPrettyJson(managedBindings);
    TestCase.assertTrue("Expected empty cluster role bindings", managedBindings.getClusterRoleBindings().isEmpty());
    TestCase.assertTrue("Expected empty resource role bindings", managedBindings.getResourceRoleBindings().isEmpty());

    String expected = "{\n"
        + "  \"scope\" : {\n"
        + "    \"clusters\" : {\n"
        + "      \"kafka-cluster\" : \"kafka1\"\n"
        + "    }\n"
        + "  },\n"
        + "  \"cluster_role_bindings\" : { },\n"
        + "  \"resource_role_bindings\" : { }\n"
        + "}";

    Assert.assertEquals(expected, result);
  }

  @Test
  public void testAllManagedRoleBindings() throws JsonProcessingException {
    ManagedRoleBindings managedBindings =  new ManagedRoleBindings(SCOPE);

    // Cluster bindings go into cluster_role_bindings and resource bindings into
    // resource_role_bindings, each grouped under the principal. The two resource bindings for USER
    // end up in one list in add order, t1 at index 0 and t2 at index 1.
    managedBindings.add(USER, new ManagedRoleBindings.ManagedClusterBinding("SecurityAdmin", false));
    managedBindings.add(USER, new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner", new ResourcePattern("Topic", "t1", PatternType.LITERAL), true));
    managedBindings.add(USER, new ManagedRoleBindings.ManagedResourceBinding("DeveloperRead", new ResourcePattern("Topic", "t2", PatternType.LITERAL), false));
    String result = MdsJsonUtil.toPrettyJson(managedBindings);

    // The size counts principals, not bindings. One principal holding two resource bindings still
    // gives 1.
    Assert.assertEquals(1, managedBindings.getClusterRoleBindings().size());
    // A cluster binding serializes to just role and alterAccess.
    Assert.assertEquals( "{\"role\":\"SecurityAdmin\",\"alterAccess\":false}",
        MdsJsonUtil.toJson(managedBindings.getClusterRoleBindings().get(USER).get(0)));

    Assert.assertEquals(1, managedBindings.getResourceRoleBindings().size());
    // The ResourcePattern is flattened into resourceType, resourceName and resourcePattern fields
    // rather than being written as a nested object.
    Assert.assertEquals( "{\"role\":\"ResourceOwner\",\"resourceType\":\"Topic\",\"resourceName\":\"t1\",\"resourcePattern\":\"LITERAL\",\"alterAccess\":true}",
        MdsJsonUtil.toJson(managedBindings.getResourceRoleBindings().get(USER).get(0)));

    Assert.assertEquals(
        "{\"role\":\"DeveloperRead\",\"resourceType\":\"Topic\",\"resourceName\":\"t2\",\"resourcePattern\":\"LITERAL\",\"alterAccess\":false}",
        MdsJsonUtil.toJson(managedBindings.getResourceRoleBindings().get(USER).get(1)));

    // The pretty output puts alterAccess last, after the resource fields.
    String expected = "{\n"
        + "  \"scope\" : {\n"
        + "    \"clusters\" : {\n"
        + "      \"kafka-cluster\" : \"kafka1\"\n"
        + "    }\n"
        + "  },\n"
        + "  \"cluster_role_bindings\" : {\n"
        + "    \"User:u1\" : [ {\n"
        + "      \"role\" : \"SecurityAdmin\",\n"
        + "      \"alterAccess\" : false\n"
        + "    } ]\n"
        + "  },\n"
        + "  \"resource_role_bindings\" : {\n"
        + "    \"User:u1\" : [ {\n"
        + "      \"role\" : \"ResourceOwner\",\n"
        + "      \"resourceType\" : \"Topic\",\n"
        + "      \"resourceName\" : \"t1\",\n"
        + "      \"resourcePattern\" : \"LITERAL\",\n"
        + "      \"alterAccess\" : true\n"
        + "    }, {\n"
        + "      \"role\" : \"DeveloperRead\",\n"
        + "      \"resourceType\" : \"Topic\",\n"
        + "      \"resourceName\" : \"t2\",\n"
        + "      \"resourcePattern\" : \"LITERAL\",\n"
        + "      \"alterAccess\" : false\n"
        + "    } ]\n"
        + "  }\n"
        + "}";

    Assert.assertEquals(expected, result);
  }

  @Test
  public void testManagedRoleBindingsDeserialized() throws IOException {
    // Here alterAccess comes before the resource fields, unlike the serialized form, so reading
    // must not depend on field order.
    String managedBindingsJson =  "{\n"
        + "  \"scope\" : {\n"
        + "    \"clusters\" : {\n"
        + "      \"kafka-cluster\" : \"kafka1\"\n"
        + "    }\n"
        + "  },\n"
        + "  \"cluster_role_bindings\" : {\n"
        + "    \"User:u1\" : [ {\n"
        + "      \"role\" : \"SecurityAdmin\",\n"
        + "      \"alterAccess\" : false\n"
        + "    } ]\n"
        + "  },\n"
        + "  \"resource_role_bindings\" : {\n"
        + "    \"User:u1\" : [ {\n"
        + "      \"role\" : \"ResourceOwner\",\n"
        + "      \"alterAccess\" : true,\n"
        + "      \"resourceType\" : \"Topic\",\n"
        + "      \"resourceName\" : \"t1\",\n"
        + "      \"resourcePattern\" : \"LITERAL\"\n"
        + "    }, {\n"
        + "      \"role\" : \"DeveloperRead\",\n"
        + "      \"alterAccess\" : false,\n"
        + "      \"resourceType\" : \"Topic\",\n"
        + "      \"resourceName\" : \"t2\",\n"
        + "      \"resourcePattern\" : \"LITERAL\"\n"
        + "    } ]\n"
        + "  }\n"
        + "}";

    ManagedRoleBindings managedBindings = MdsJsonUtil.deserializeJson(managedBindingsJson, new TypeReference<ManagedRoleBindings>() {});

    Assert.assertEquals(1, managedBindings.getClusterRoleBindings().size());
    // The lookup by USER works only if the key "User:u1" is read back as a principal equal to new
    // KafkaPrincipal("User", "u1"). The comparison itself relies on the bindings' equals.
    Assert.assertEquals(  new ManagedRoleBindings.ManagedClusterBinding("SecurityAdmin", false), managedBindings.getClusterRoleBindings().get(USER).get(0));

    Assert.assertEquals(1, managedBindings.getResourceRoleBindings().size());
    // List positions follow the JSON array order: t1 first, t2 second.
    Assert.assertEquals( new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner", new ResourcePattern("Topic", "t1", PatternType.LITERAL), true),
        managedBindings.getResourceRoleBindings().get(USER).get(0));

    Assert.assertEquals(new ManagedRoleBindings.ManagedResourceBinding( "DeveloperRead", new ResourcePattern("Topic", "t2", PatternType.LITERAL), false),
        managedBindings.getResourceRoleBindings().get(USER).get(1));
  }

}
