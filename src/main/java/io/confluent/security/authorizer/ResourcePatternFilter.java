/*
 * Selects stored resource patterns by exact type and exact name, with the pattern type either
 * fixed or left open by PatternType.ANY.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/** Selects resource patterns by type, name and pattern type; PatternType.ANY selects every pattern type. */
public class ResourcePatternFilter {

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePatternFilter(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = Objects.requireNonNull(resourceType, "resourceType");
    this.name = Objects.requireNonNull(name, "name");
    this.patternType = Objects.requireNonNull(patternType, "patternType");
  }

  public boolean matches(ResourcePattern pattern) {
    // Names are compared literally, so a filter for orders does not select LITERAL * or PREFIXED
    // ord; example: filter (Topic, orders, ANY) selects both LITERAL orders and PREFIXED orders.
    return resourceType.equals(pattern.resourceType())
        && name.equals(pattern.name())
        && (patternType == PatternType.ANY || patternType == pattern.patternType());
  }
}
