// Stand-in for Confluent's common utilities (not published):
// io.confluent.common.utils.IntegrationTest, the JUnit category of integration tests.
package io.confluent.common.utils;

/** JUnit category marker of the tests that start servers. */
public interface IntegrationTest {
}
