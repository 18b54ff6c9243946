/*
 * The outcome of authorizing one action: ALLOWED or DENIED.
 */
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
