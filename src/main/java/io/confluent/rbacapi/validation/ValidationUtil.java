package io.confluent.rbacapi.validation;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;

/**
 * Validation of request values: holders that carry one constraint each, and
 * {@link #validate(Object...)} that checks them together.
 */
public final class ValidationUtil {

  private ValidationUtil() {
  }

  /**
   * Validates each holder and throws a {@link ConstraintViolationException} with all the
   * violations, its message their messages joined with "; ", if there are any.
   */
  public static void validate(Object... holders) {
    Set<ConstraintViolation<Object>> violations = new LinkedHashSet<>();
    for (Object holder : holders) {
      if (holder != null) {
        violations.addAll(SharedValidator.VALIDATOR.validate(holder));
      }
    }
    if (!violations.isEmpty()) {
      String message = violations.stream()
          .map(ConstraintViolation::getMessage)
          .collect(Collectors.joining("; "));
      throw new ConstraintViolationException(message, violations);
    }
  }

  /** The default RBAC policy, loaded once. */
  static RbacRoles defaultPolicy() {
    return DefaultPolicy.POLICY;
  }

  /** The operation names that the default policy names, and All. */
  static Set<String> knownOperations() {
    return DefaultPolicy.OPERATIONS;
  }

  /**
   * Replaces the default violation with one of the given message, in which the message
   * interpolator is not to read any expression, and returns false.
   */
  static boolean fail(ConstraintValidatorContext context, String message) {
    context.disableDefaultConstraintViolation();
    context.buildConstraintViolationWithTemplate(escape(message)).addConstraintViolation();
    return false;
  }

  private static String escape(String message) {
    StringBuilder escaped = new StringBuilder(message.length());
    for (char c : message.toCharArray()) {
      if (c == '\\' || c == '{' || c == '}' || c == '$') {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }

  /** The validator that {@link #validate(Object...)} uses, created on first use. */
  private static final class SharedValidator {
    static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();
  }

  /** The default policy and the operations it names, loaded on first use. */
  private static final class DefaultPolicy {
    static final RbacRoles POLICY = RbacRoles.loadDefaultPolicy();
    static final Set<String> OPERATIONS = operations(POLICY);

    private static Set<String> operations(RbacRoles policy) {
      Set<String> operations = new TreeSet<>();
      operations.add(Operation.ALL.name());
      for (Role role : policy.roles()) {
        for (AccessPolicy.ResourceOperations ops : role.accessPolicy().allowedOperations()) {
          operations.addAll(ops.operations());
        }
      }
      return Collections.unmodifiableSet(operations);
    }
  }

  /** A scope to validate. */
  public static class ScopeHolder {
    @ValidScope
    private final Scope scope;

    public ScopeHolder(Scope scope) {
      this.scope = scope;
    }

    public Scope scope() {
      return scope;
    }
  }

  /** An operation to validate. */
  public static class OperationHolder {
    @ValidOperation
    private final Operation operation;

    public OperationHolder(Operation operation) {
      this.operation = operation;
    }

    public Operation operation() {
      return operation;
    }
  }

  /** A resource type to validate. */
  public static class ResourceTypeHolder {
    @ValidResourceType
    private final ResourceType resourceType;

    public ResourceTypeHolder(ResourceType resourceType) {
      this.resourceType = resourceType;
    }

    public ResourceType resourceType() {
      return resourceType;
    }
  }

  /** A role name to validate. */
  public static class RoleHolder {
    @ValidRole
    private final String roleName;

    public RoleHolder(Role role) {
      this(role == null ? null : role.name());
    }

    public RoleHolder(String roleName) {
      this.roleName = roleName;
    }

    public String roleName() {
      return roleName;
    }
  }

  /** A principal to validate. */
  public static class PrincipalHolder {
    @ValidPrincipal
    private final String principal;

    public PrincipalHolder(String principal) {
      this.principal = principal;
    }

    public String principal() {
      return principal;
    }
  }

  /** A role and a resource type that it is to be bound on. */
  @ValidRoleResourceType
  public static class RoleResourceTypeHolder {
    private final String roleName;
    private final String resourceType;

    public RoleResourceTypeHolder(String roleName, String resourceType) {
      this.roleName = roleName;
      this.resourceType = resourceType;
    }

    public String roleName() {
      return roleName;
    }

    public String resourceType() {
      return resourceType;
    }
  }

  /** A pattern type to validate. */
  public static class PatternTypeHolder {
    @ValidPatternType
    private final PatternType patternType;

    public PatternTypeHolder(PatternType patternType) {
      this.patternType = patternType;
    }

    public PatternType patternType() {
      return patternType;
    }
  }

  /** A scope and a resource type that is to be within it. */
  @ValidScopeResourceType
  public static class ScopeResourceTypeHolder {
    private final Scope scope;
    private final ResourceType resourceType;

    public ScopeResourceTypeHolder(Scope scope, ResourceType resourceType) {
      this.scope = scope;
      this.resourceType = resourceType;
    }

    public Scope scope() {
      return scope;
    }

    public ResourceType resourceType() {
      return resourceType;
    }
  }

  /** A resource pattern to validate. */
  public static class ResourcePatternHolder {
    @ValidResourcePattern
    private final ResourcePattern resourcePattern;

    public ResourcePatternHolder(ResourcePattern resourcePattern) {
      this.resourcePattern = resourcePattern;
    }

    public ResourcePattern resourcePattern() {
      return resourcePattern;
    }
  }
}
