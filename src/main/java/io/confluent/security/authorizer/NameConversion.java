package io.confluent.security.authorizer;

import java.util.Locale;

/** Converts between Kafka's enum names (TRANSACTIONAL_ID) and the names used here (TransactionalId). */
public final class NameConversion {

  private NameConversion() {
  }

  public static String toPascalCase(String enumName) {
    StringBuilder name = new StringBuilder();
    for (String word : enumName.split("_")) {
      name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
    }
    return name.toString();
  }

  public static String toEnumName(String pascalCase) {
    return pascalCase.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
  }
}
