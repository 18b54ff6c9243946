/*
 * Bean Validation constraint for a Scope in a request. Its rules are checked in a fixed order:
 * presence, no path, cluster count, known cluster keys, kafka-cluster beside a second key, then
 * non-blank ids. Each failure returns at once through ValidationUtil.fail, which swaps the default
 * message for a specific one starting with PREFIX, so only the first broken rule is reported.
 */
package io.confluent.rbacapi.validation;

import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * A scope given in a request: present, without a path, with one or two clusters (a second one
 * beside kafka-cluster) of known types and with non-blank ids. Only the first failing rule is
 * reported.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidScope.Validator.class)
public @interface ValidScope {

  String message() default "Invalid Scope";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a scope against the rules of {@link ValidScope}. */
  class Validator implements ConstraintValidator<ValidScope, Scope> {

    private static final String PREFIX = "Invalid Scope : ";

    @Override
    public boolean isValid(Scope scope, ConstraintValidatorContext context) {
      if (scope == null) {
        return ValidationUtil.fail(context,
            PREFIX + "scope should be included in the request body");
      }
      // A scope with any path entries is rejected before its clusters are looked at.
      if (!scope.path().isEmpty()) {
        return ValidationUtil.fail(context, PREFIX + "path is not supported");
      }
      Map<String, String> clusters = scope.clusters();
      // Only sizes one and two are allowed, so an empty map or one with three keys fails here.
      if (clusters.isEmpty() || clusters.size() > 2) {
        return ValidationUtil.fail(context,
            PREFIX + "clusters should contain one or two cluster id keys");
      }
      // Each key must map to a ClusterType; an unknown key fails even when the count is right.
      for (String key : clusters.keySet()) {
        if (ClusterType.fromScopeKey(key) == null) {
          return ValidationUtil.fail(context, PREFIX + "invalid cluster key " + key);
        }
      }
      // With two keys, one of them must be Scope.KAFKA_CLUSTER_TYPE, so two known keys that are
      // both non-Kafka types fail here.
      if (clusters.size() == 2 && !clusters.containsKey(Scope.KAFKA_CLUSTER_TYPE)) {
        return ValidationUtil.fail(context, PREFIX + "invalid cluster key " + clusters.keySet()
            + ": a second cluster needs " + Scope.KAFKA_CLUSTER_TYPE);
      }
      for (Map.Entry<String, String> cluster : clusters.entrySet()) {
        // Null, empty and whitespace-only ids all fail, because isBlank counts a string of spaces
        // as blank.
        if (cluster.getValue() == null || cluster.getValue().isBlank()) {
          return ValidationUtil.fail(context,
              PREFIX + "cluster id of " + cluster.getKey() + " is blank");
        }
      }
      return true;
    }
  }
}
