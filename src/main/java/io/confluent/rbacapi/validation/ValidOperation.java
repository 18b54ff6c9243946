package io.confluent.rbacapi.validation;

import io.confluent.security.authorizer.Operation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * An operation that the default RBAC policy names for some resource type, or All. Null is valid.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidOperation.Validator.class)
public @interface ValidOperation {

  String message() default "Invalid operation";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidOperation}. */
  class Validator implements ConstraintValidator<ValidOperation, Operation> {

    @Override
    public boolean isValid(Operation value, ConstraintValidatorContext context) {
      if (value == null || ValidationUtil.knownOperations().contains(value.name())) {
        return true;
      }
      return ValidationUtil.fail(context, "Invalid operation: " + value.name());
    }
  }
}
