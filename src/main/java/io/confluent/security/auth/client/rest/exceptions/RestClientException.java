package io.confluent.security.auth.client.rest.exceptions;

/** An error answer of the MDS, with its error code (the HTTP status when it gives none). */
public class RestClientException extends Exception {

  private final int errorCode;

  public RestClientException(String message, int errorCode) {
    super(message + "; error code: " + errorCode);
    this.errorCode = errorCode;
  }

  public int errorCode() {
    return errorCode;
  }
}
