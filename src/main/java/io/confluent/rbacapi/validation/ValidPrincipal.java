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

/**
 * A principal of the form Type:Name with both parts non-empty, such as User:Bob. Null is valid.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidPrincipal.Validator.class)
public @interface ValidPrincipal {

  String message() default "Invalid principal";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidPrincipal}. */
  class Validator implements ConstraintValidator<ValidPrincipal, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
      if (value == null) {
        return true;
      }
      int colon = value.indexOf(':');
      if (colon > 0 && colon < value.length() - 1) {
        return true;
      }
      return ValidationUtil.fail(context, "Invalid principal: " + value);
    }
  }
}
