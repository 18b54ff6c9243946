/*
 * A Bean Validation constraint for the authorizer's ResourceType. The nested Validator passes null
 * and any type found in the resource-type collection of ValidationUtil.defaultPolicy(), and
 * reports anything else through ValidationUtil.fail.
 */
package io.confluent.rbacapi.validation;

import io.confluent.security.authorizer.ResourceType;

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
 * A resource type that the default RBAC policy knows. Null is valid.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidResourceType.Validator.class)
public @interface ValidResourceType {

  String message() default "Invalid resource type";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidResourceType}. */
  class Validator implements ConstraintValidator<ValidResourceType, ResourceType> {

    @Override
    public boolean isValid(ResourceType value, ConstraintValidatorContext context) {
      // contains() compares with ResourceType.equals, so a type built from a name the policy
      // lacks, such as new ResourceType("Foo"), fails. Null passes, so a required type needs its
      // own @NotNull.
      if (value == null || ValidationUtil.defaultPolicy().resourceTypes().contains(value)) {
        return true;
      }
      // The message uses the type's name, for example "Invalid resource type: Foo".
      return ValidationUtil.fail(context, "Invalid resource type: " + value.name());
    }
  }
}
