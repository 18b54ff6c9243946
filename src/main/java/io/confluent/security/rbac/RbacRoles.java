package io.confluent.security.rbac;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.authorizer.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The roles of the RBAC policy, by name. */
public class RbacRoles {

  private static final String DEFAULT_POLICY = "/default_rbac_roles.json";

  private final Map<String, Role> roles = new LinkedHashMap<>();

  public RbacRoles(List<Role> roles) {
    roles.forEach(role -> this.roles.put(role.name(), role));
  }

  /** Loads the predefined roles from the policy file shipped with this module. */
  public static RbacRoles loadDefaultPolicy() {
    try (InputStream in = RbacRoles.class.getResourceAsStream(DEFAULT_POLICY)) {
      if (in == null) {
        throw new IllegalStateException("RBAC policy not found: " + DEFAULT_POLICY);
      }
      return new RbacRoles(new ObjectMapper().readValue(in, new TypeReference<List<Role>>() { }));
    } catch (IOException e) {
      throw new IllegalStateException("RBAC policy could not be read: " + DEFAULT_POLICY, e);
    }
  }

  public Collection<Role> roles() {
    return Collections.unmodifiableCollection(roles.values());
  }

  /** Returns the role of the given name, or null if there is none. */
  public Role role(String name) {
    return roles.get(name);
  }

  /** Returns the resource types that any role names, but the All wildcard. */
  public Set<ResourceType> resourceTypes() {
    Set<ResourceType> types = new TreeSet<>();
    for (Role role : roles.values()) {
      for (AccessPolicy.ResourceOperations ops : role.accessPolicy().allowedOperations()) {
        if (!AccessPolicy.ALL_RESOURCE_TYPES.equals(ops.resourceType())) {
          types.add(new ResourceType(ops.resourceType()));
        }
      }
    }
    return types;
  }
}
