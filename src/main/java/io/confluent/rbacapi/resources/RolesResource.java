/*
 * Serves the role catalogue of an RbacRoles instance as read-only JSON under /1.0, with three
 * endpoints: every role, the role names in sorted order, and one role by name, where an unknown
 * name becomes a 404.
 */
package io.confluent.rbacapi.resources;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** The role catalogue. */
@Path("/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class RolesResource {

  private final RbacRoles rbacRoles;

  public RolesResource(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @GET
  @Path("roles")
  public Collection<Role> roles() {
    return rbacRoles.roles();
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames() {
    // The names are sorted in natural String order, so the list does not depend on the order that
    // roles() yields. Uppercase sorts before lowercase, so names B, a, A come out as A, B, a.
    return rbacRoles.roles().stream().map(Role::name).sorted().collect(Collectors.toList());
  }

  @GET
  @Path("roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName) {
    // rbacRoles.role gives null for an unknown name, and the check below turns that into a 404
    // rather than an empty response.
    Role role = rbacRoles.role(roleName);
    if (role == null) {
      throw new NotFoundException("Role not found: " + roleName);
    }
    return role;
  }
}
