/*
 * Represents one allow-or-deny entry for a principal, host and operation. All four parts are
 * required and together define equality and hashing, so equal rules collapse in sets and can serve
 * as map keys.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Allows or denies a principal an operation on a resource from a host ("*" for any host). */
public class AccessRule {

  /**
   * Host value that stands for any host; this class stores and compares it like any other host
   * string.
   */
  public static final String WILDCARD_HOST = "*";

  private final KafkaPrincipal principal;
  private final PermissionType permissionType;
  private final String host;
  private final Operation operation;

  public AccessRule(KafkaPrincipal principal, PermissionType permissionType, String host,
                    Operation operation) {
    // Nulls are rejected here, so equals and hashCode below can use the fields without null
    // checks.
    this.principal = Objects.requireNonNull(principal, "principal");
    this.permissionType = Objects.requireNonNull(permissionType, "permissionType");
    this.host = Objects.requireNonNull(host, "host");
    this.operation = Objects.requireNonNull(operation, "operation");
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public PermissionType permissionType() {
    return permissionType;
  }

  public String host() {
    return host;
  }

  public Operation operation() {
    return operation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AccessRule)) {
      return false;
    }
    AccessRule that = (AccessRule) o;
    // Permission types are enum constants, so identity comparison is enough; the other parts use
    // their own equals.
    return principal.equals(that.principal)
        && permissionType == that.permissionType
        && host.equals(that.host)
        && operation.equals(that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, permissionType, host, operation);
  }

  @Override
  public String toString() {
    // Example: an allow rule for User:alice reading from any host prints as ALLOW User:alice Read
    // from *.
    return permissionType + " " + principal + " " + operation + " from " + host;
  }
}
