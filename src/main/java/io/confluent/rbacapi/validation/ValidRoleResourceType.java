package io.confluent.rbacapi.validation;

import io.confluent.rbacapi.validation.ValidationUtil.RoleResourceTypeHolder;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.rbac.Role;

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
 * A role and a resource type it is to be bound on: the role is in the default RBAC policy and
 * allows some operation on the type. A missing role name or type is valid.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidRoleResourceType.Validator.class)
public @interface ValidRoleResourceType {

  String message() default "Invalid role resource type binding";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks a value against the rule of {@link ValidRoleResourceType}. */
  class Validator implements ConstraintValidator<ValidRoleResourceType, RoleResourceTypeHolder> {

    @Override
    public boolean isValid(RoleResourceTypeHolder value, ConstraintValidatorContext context) {
      if (value == null || value.roleName() == null || value.resourceType() == null) {
        return true;
      }
      Role role = ValidationUtil.defaultPolicy().role(value.roleName());
      ResourceType resourceType = new ResourceType(value.resourceType());
      if (role != null && !role.accessPolicy().allowedOperations(resourceType).isEmpty()) {
        return true;
      }
      return ValidationUtil.fail(context, "Invalid role resource type binding: role "
          + value.roleName() + " does not apply to resource type " + value.resourceType());
    }
  }
}
