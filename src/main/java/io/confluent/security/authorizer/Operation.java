package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/** An operation on a resource, such as Read or AlterAccess, by name. */
public class Operation {

  public static final Operation ALL = new Operation("All");

  private final String name;

  @JsonCreator
  public Operation(String name) {
    this.name = Objects.requireNonNull(name, "name");
  }

  @JsonValue
  public String name() {
    return name;
  }

  /** Returns true if this operation, which may be All, covers the given operation. */
  public boolean matches(Operation requested) {
    return this.equals(ALL) || this.equals(requested);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && name.equals(((Operation) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
