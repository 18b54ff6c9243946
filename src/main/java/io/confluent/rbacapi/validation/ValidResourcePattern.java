/*
 * A Bean Validation constraint for the authorizer's ResourcePattern. The nested Validator switches
 * on the resource type name and checks only Cluster and KsqlCluster patterns further, against a
 * fixed name and the LITERAL pattern type. A failure is reported through ValidationUtil.fail with
 * a message that gives the pattern, its type and the required name.
 */
package io.confluent.rbacapi.validation;

import io.confluent.security.authorizer.ResourcePattern;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.kafka.common.resource.PatternType;

/**
 * A resource pattern: a Cluster pattern must be LITERAL named kafka-cluster, a KsqlCluster
 * pattern LITERAL named ksql-cluster; patterns of other types pass. Null is valid.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidResourcePattern.Validator.class)
public @interface ValidResourcePattern {

  String message() default "Invalid resource pattern";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidResourcePattern}. */
  class Validator implements ConstraintValidator<ValidResourcePattern, ResourcePattern> {

    @Override
    public boolean isValid(ResourcePattern value, ConstraintValidatorContext context) {
      if (value == null) {
        return true;
      }
      String requiredName;
      // The switch matches the type name exactly and case-sensitively. A type named cluster
      // therefore falls into default and passes unchecked.
      switch (value.resourceType().name()) {
        case "Cluster":
          requiredName = "kafka-cluster";
          break;
        case "KsqlCluster":
          requiredName = "ksql-cluster";
          break;
        default:
          return true;
      }
      // Both conditions must hold. For example, LITERAL kafka-cluster passes, while PREFIXED
      // kafka-cluster fails, and so does LITERAL kafka.
      if (value.patternType() == PatternType.LITERAL && value.name().equals(requiredName)) {
        return true;
      }
      return ValidationUtil.fail(context, "Invalid resource pattern: " + value + " (a "
          + value.resourceType() + " pattern must be LITERAL and named " + requiredName + ")");
    }
  }
}
