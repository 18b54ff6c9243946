/*
 * Wraps a resource type name as a value that compares, hashes and sorts by that name alone, and
 * reads from and writes to JSON as a bare string.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/** The type of a resource, such as Topic or Connector, by name. */
public class ResourceType implements Comparable<ResourceType> {

  private final String name;

  @JsonCreator
  public ResourceType(String name) {
    this.name = Objects.requireNonNull(name, "name");
  }

  @JsonValue
  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && name.equals(((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public int compareTo(ResourceType other) {
    // String.compareTo is case-sensitive, so Topic sorts before group because uppercase letters
    // come first.
    return name.compareTo(other.name);
  }

  @Override
  public String toString() {
    return name;
  }
}
