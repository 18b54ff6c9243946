/*
 * Bean Validation constraint for a role name field or parameter. Its validator accepts null or any
 * name for which the default policy loaded by ValidationUtil returns a role. Any other value
 * fails, and its default message is replaced with one that names the value.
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

/**
 * The name of a role of the default RBAC policy. Null is valid.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidRole.Validator.class)
public @interface ValidRole {

  String message() default "Invalid role name";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidRole}. */
  class Validator implements ConstraintValidator<ValidRole, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
      // Null passes without a lookup; any other value passes only when the default policy returns
      // a role for that exact name.
      if (value == null || ValidationUtil.defaultPolicy().role(value) != null) {
        return true;
      }
      return ValidationUtil.fail(context, "Invalid role name: " + value);
    }
  }
}
