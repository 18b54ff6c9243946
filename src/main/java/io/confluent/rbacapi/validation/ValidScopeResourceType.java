/*
 * Class-level Bean Validation constraint on ScopeResourceTypeHolder. Its validator derives a
 * ClusterType from the holder's scope and passes only when that type's resource types contain the
 * holder's resource type. A null holder, scope or type passes. A failure replaces the default
 * message with one naming the resource type and the scope's cluster type.
 */
package io.confluent.rbacapi.validation;

import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeResourceTypeHolder;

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
 * A scope and a resource type that belongs to the type of the scope's innermost cluster. A
 * missing scope or type is valid.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidScopeResourceType.Validator.class)
public @interface ValidScopeResourceType {

  String message() default "Invalid scope resource type binding";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidScopeResourceType}. */
  class Validator implements ConstraintValidator<ValidScopeResourceType, ScopeResourceTypeHolder> {

    @Override
    public boolean isValid(ScopeResourceTypeHolder value, ConstraintValidatorContext context) {
      // If any of the three is null, the value passes without any ClusterType lookup.
      if (value == null || value.scope() == null || value.resourceType() == null) {
        return true;
      }
      ClusterType clusterType = ClusterType.of(value.scope());
      // A null cluster type counts as a mismatch and falls through to the failure; contains is
      // never reached in that case.
      if (clusterType != null && clusterType.resourceTypes().contains(value.resourceType())) {
        return true;
      }
      return ValidationUtil.fail(context, "Invalid scope resource type binding: resource type "
          + value.resourceType() + " does not belong to cluster type "
          + value.scope().clusterType());
    }
  }
}
