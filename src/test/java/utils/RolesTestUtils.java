package utils;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

/** Roles of the default RBAC policy, for tests. */
public class RolesTestUtils {

  /**
   * Loaded once, at class initialization, and shared by both constants.
   */
  private static final RbacRoles DEFAULT_ROLES = RbacRoles.loadDefaultPolicy();

  public static final Role RESOURCE_OWNER_ROLE = DEFAULT_ROLES.role("ResourceOwner");
  public static final Role SECURITY_ADMIN_ROLE = DEFAULT_ROLES.role("SecurityAdmin");
}
