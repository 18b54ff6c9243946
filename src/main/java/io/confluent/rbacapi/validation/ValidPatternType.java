/*
 * A Bean Validation constraint for Kafka PatternType fields and parameters. The nested Validator
 * passes null, LITERAL and PREFIXED, and rejects any other constant, such as MATCH or ANY, through
 * ValidationUtil.fail with a message naming the rejected value.
 */
package io.confluent.rbacapi.validation;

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
 * A pattern type that role bindings accept: LITERAL or PREFIXED. Null is valid.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidPatternType.Validator.class)
public @interface ValidPatternType {

  String message() default "Invalid pattern type";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidPatternType}. */
  class Validator implements ConstraintValidator<ValidPatternType, PatternType> {

    @Override
    public boolean isValid(PatternType value, ConstraintValidatorContext context) {
      // Null passes, as is usual for Bean Validation, so a required pattern type needs a separate
      // @NotNull.
      if (value == null || value == PatternType.LITERAL || value == PatternType.PREFIXED) {
        return true;
      }
      // The rejected constant appears in the text, for example "Invalid pattern type: MATCH (only
      // LITERAL and PREFIXED are supported)".
      return ValidationUtil.fail(context, "Invalid pattern type: " + value
          + " (only LITERAL and PREFIXED are supported)");
    }
  }
}
