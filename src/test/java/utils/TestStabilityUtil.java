/*
 * Hands out distinct integers across threads from a shared atomic counter, starting at 1.
 */
package utils;

import java.util.concurrent.atomic.AtomicInteger;

public class TestStabilityUtil {

  private static final AtomicInteger uniqueInt = new AtomicInteger();

  public static int getUniqueInteger() {
    return uniqueInt.incrementAndGet();
  }

}
