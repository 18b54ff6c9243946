/*
 * Pairs a role name with the access policy it grants, read from JSON under the name and
 * accessPolicy keys; both are required, so an entry missing either fails at construction.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A named role and the access that it grants. */
public class Role {

  private final String name;
  private final AccessPolicy accessPolicy;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("accessPolicy") AccessPolicy accessPolicy) {
    this.name = Objects.requireNonNull(name, "name");
    this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public AccessPolicy accessPolicy() {
    return accessPolicy;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Role && name.equals(((Role) o).name)
        && accessPolicy.equals(((Role) o).accessPolicy);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, accessPolicy);
  }

  @Override
  public String toString() {
    // Prints only the name, so roles that share a name but differ in policy print alike.
    return name;
  }
}
