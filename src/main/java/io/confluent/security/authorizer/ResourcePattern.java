/*
 * Names a resource type, a name and a Kafka pattern type, converts to and from Kafka's own
 * ResourcePattern, and decides whether a concrete resource falls under the pattern. Patterns sort
 * by type, then name, then pattern type, so they can live in sorted sets; equality uses the same
 * three parts, keeping ordering and equality consistent.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/** A resource or a set of resources: a type, a name and how the name matches. */
public class ResourcePattern implements Comparable<ResourcePattern> {

  public static final String WILDCARD_RESOURCE = "*";

  /**
   * Compares resource type names first, then names, then the PatternType enum in declaration
   * order; all three are non-null, so no null handling is needed.
   */
  private static final Comparator<ResourcePattern> ORDER =
      Comparator.comparing(ResourcePattern::resourceType)
          .thenComparing(ResourcePattern::name)
          .thenComparing(ResourcePattern::patternType);

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") ResourceType resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    this.resourceType = Objects.requireNonNull(resourceType, "resourceType");
    this.name = Objects.requireNonNull(name, "name");
    this.patternType = Objects.requireNonNull(patternType, "patternType");
  }

  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    this(new ResourceType(resourceType), name, patternType);
  }

  /**
   * Kafka's enum name becomes the Pascal-case name used here, for example TRANSACTIONAL_ID becomes
   * TransactionalId; the name and pattern type pass through unchanged.
   */
  public static ResourcePattern from(org.apache.kafka.common.resource.ResourcePattern pattern) {
    return new ResourcePattern(NameConversion.toPascalCase(pattern.resourceType().name()),
        pattern.name(), pattern.patternType());
  }

  /**
   * Reverses from(): TransactionalId becomes TRANSACTIONAL_ID before the Kafka enum lookup, and
   * valueOf throws IllegalArgumentException for a type name that Kafka's ResourceType enum lacks.
   */
  public static org.apache.kafka.common.resource.ResourcePattern to(ResourcePattern pattern) {
    return new org.apache.kafka.common.resource.ResourcePattern(
        org.apache.kafka.common.resource.ResourceType.valueOf(
            NameConversion.toEnumName(pattern.resourceType.name())),
        pattern.name, pattern.patternType);
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public PatternType patternType() {
    return patternType;
  }

  /**
   * Returns true if this pattern, of the same type, covers the resource of the given name: the
   * literal name, the wildcard, or a prefix of the name.
   */
  public boolean matches(ResourceType resourceType, String resourceName) {
    // A pattern never covers a resource of another type, whatever its name.
    if (!this.resourceType.equals(resourceType)) {
      return false;
    }
    switch (patternType) {
      case LITERAL:
        // Example: LITERAL * covers topic orders, while LITERAL orders covers only orders.
        return name.equals(resourceName) || name.equals(WILDCARD_RESOURCE);
      case PREFIXED:
        // Example: PREFIXED ord covers orders and ordinal but not word; an empty prefix covers
        // every name of the type.
        return resourceName.startsWith(name);
      default:
        // Any other pattern type, for example ANY or MATCH, covers nothing here.
        return false;
    }
  }

  @Override
  public int compareTo(ResourcePattern other) {
    return ORDER.compare(this, other);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    // Pattern type is an enum, so identity comparison is enough.
    return resourceType.equals(that.resourceType)
        && name.equals(that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
