/*
 * Whether an access rule grants or refuses the operation it names.
 */
package io.confluent.security.authorizer;

public enum PermissionType {
  ALLOW,
  DENY
}
