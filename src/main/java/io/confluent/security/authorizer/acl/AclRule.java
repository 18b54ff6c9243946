/*
 * Bridges access rules and Kafka's AccessControlEntry: from() parses the principal string and
 * renames the operation from Kafka's enum style to Pascal case, while accessControlEntry()
 * reverses both. Permission types map by identical enum names, ALLOW and DENY.
 */
package io.confluent.security.authorizer.acl;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.NameConversion;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/** An access rule that comes from an ACL, convertible to and from Kafka's ACL entries. */
public class AclRule extends AccessRule {

  public AclRule(KafkaPrincipal principal, PermissionType permissionType, String host,
                 Operation operation) {
    super(principal, permissionType, host, operation);
  }

  public static AclRule from(AclBinding aclBinding) {
    return from(aclBinding.entry());
  }

  public static AclRule from(AccessControlEntry entry) {
    // Example: User:alice, host *, DESCRIBE_CONFIGS, ALLOW gives an AclRule with operation
    // DescribeConfigs; a permission type such as ANY has no PermissionType constant, so valueOf
    // throws.
    return new AclRule(SecurityUtils.parseKafkaPrincipal(entry.principal()),
        PermissionType.valueOf(entry.permissionType().name()),
        entry.host(),
        new Operation(NameConversion.toPascalCase(entry.operation().name())));
  }

  public static AccessControlEntry accessControlEntry(AccessRule rule) {
    // The principal is written back through its toString, type:name, and the operation name must
    // map to an AclOperation constant or valueOf throws IllegalArgumentException.
    return new AccessControlEntry(rule.principal().toString(),
        rule.host(),
        AclOperation.valueOf(NameConversion.toEnumName(rule.operation().name())),
        AclPermissionType.valueOf(rule.permissionType().name()));
  }

  public AccessControlEntry toAccessControlEntry() {
    return accessControlEntry(this);
  }
}
