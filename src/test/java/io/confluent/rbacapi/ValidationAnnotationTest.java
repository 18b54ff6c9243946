/*
 * Checks that the Bean Validation constraints carried by the ValidationUtil holder types reject
 * bad scopes, operations, resource types, roles, principals, pattern types and resource patterns.
 * Every test builds a default Validator, wraps one value or a pair in a holder, validates the
 * holder and asserts only the number of violations returned. Some tests pair a passing and a
 * failing input on the same validator, and the resource pattern cases are fed row by row from a
 * data provider.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.rbacapi.validation.ValidationUtil.OperationHolder;
import io.confluent.rbacapi.validation.ValidationUtil.PatternTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.PrincipalHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ResourcePatternHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ResourceTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.RoleHolder;
import io.confluent.rbacapi.validation.ValidationUtil.RoleResourceTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeResourceTypeHolder;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

import utils.MdsJsonUtil;

@RunWith(DataProviderRunner.class)
public class ValidationAnnotationTest {

  @Test
  public void testManualScopeValidation()  throws IOException {
    // The JSON uses single quotes. The test expects this mix of a two-element path and a
    // kafka-cluster entry to give exactly one violation.
    String invalidScope = "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'kafka-cluster': 'aaa' } }";
    Scope scope = MdsJsonUtil.deserializeJavason(invalidScope, new TypeReference<Scope>() {});

    // Each test builds its own validator, so no validator state is shared between tests.
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // The holder is what gets validated, so the constraints that apply are those declared on the
    // holder type, not anything on Scope itself.
    Set<ConstraintViolation<ScopeHolder>> cvs = validator.validate(new ScopeHolder(scope));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualOperationValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // An operation named "None" must produce exactly one violation, not zero and not several.
    Set<ConstraintViolation<OperationHolder>> cvs = validator.validate(new OperationHolder(new Operation("None")));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualResourceTypeValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    Set<ConstraintViolation<ResourceTypeHolder>> cvs = validator.validate(new ResourceTypeHolder(new ResourceType("None")));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // This role is named "None" and has a Cluster access policy with an empty list. The test
    // expects one violation for it.
    Role role = new Role("None", new AccessPolicy("Cluster", Collections.emptyList()));
    Set<ConstraintViolation<RoleHolder>> cvs = validator.validate(new RoleHolder(role));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPrincipalValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    // "User:Bob" in type:name form passes with zero violations, while a bare "Bob" gives one.
    Set<ConstraintViolation<PrincipalHolder>> cvs = validator.validate(new PrincipalHolder("User:Bob"));
    Assert.assertEquals(0, cvs.size());

    cvs = validator.validate(new PrincipalHolder("Bob"));
    Assert.assertEquals(1, cvs.size());
  }


  @Test
  public void testManualRoleResourceValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    // Role "None" paired with resource type "ResourceType" is expected to fail on a single
    // constraint.
    Set<ConstraintViolation<RoleResourceTypeHolder>> cvs = validator.validate(new RoleResourceTypeHolder("None", "ResourceType"));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPatternTypeValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // LITERAL passes and ANY fails, so the holder accepts some PatternType values and refuses
    // others.
    Set<ConstraintViolation<PatternTypeHolder>> cvs = validator.validate(new PatternTypeHolder(PatternType.LITERAL));
    Assert.assertEquals(0, cvs.size());

    cvs = validator.validate(new PatternTypeHolder(PatternType.ANY));
    Assert.assertEquals(1, cvs.size());
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualScopeResourceTypeValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // The scope carries only a Kafka cluster id. Topic is accepted under it, and KsqlCluster gives
    // one violation.
    Scope scope = Scope.kafkaClusterScope("clusterId");
    Set<ConstraintViolation<ScopeResourceTypeHolder>> cvs = validator.validate(new ScopeResourceTypeHolder(scope, new ResourceType("Topic")));
    Assert.assertEquals(0, cvs.size());

    cvs = validator.validate(new ScopeResourceTypeHolder(scope, new ResourceType("KsqlCluster")));
    Assert.assertEquals(1, cvs.size());
  }


  /**
   * Each row holds a resource type, a name, a pattern type and the expected violation count. For
   * example, Cluster with "kafka-cluster" and LITERAL expects 0. Changing to PREFIXED, or the name
   * to "cluster1", expects 1.
   */
  @DataProvider
  public static Object[][] resourcePatternTests() {
    return new Object[][]{
        {"Cluster", "kafka-cluster", PatternType.LITERAL, 0},
        {"Cluster", "kafka-cluster", PatternType.PREFIXED, 1},
        {"Cluster", "cluster1", PatternType.LITERAL, 1},

        {"KsqlCluster", "ksql-cluster", PatternType.LITERAL, 0},
        {"KsqlCluster", "ksql-cluster", PatternType.PREFIXED, 1},
        {"KsqlCluster", "ksql", PatternType.LITERAL, 1},
    };
  }

  @Test
  @UseDataProvider("resourcePatternTests")
  public void testManualScopeResourcePatternValidation(String resourceType, String name, PatternType patternType, int expectedErrorCount) {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    Set<ConstraintViolation<ResourcePatternHolder>> cvs = validator.validate(new ResourcePatternHolder(new ResourcePattern(resourceType, name, patternType)));
    // Only the count is compared, so a different violation with the same count would still pass.
    Assert.assertEquals(expectedErrorCount, cvs.size());
  }


}
