package io.confluent.security.auth.client.provider;

/** The ways a client of the MDS can send credentials, by the names that its settings take. */
public final class BuiltInAuthProviders {

  private BuiltInAuthProviders() {
  }

  /** How credentials go over HTTP. */
  public enum HttpCredentialProviders {
    BASIC
  }

  /** Where basic credentials come from: USER_INFO, the basic.auth.user.info setting. */
  public enum BasicAuthCredentialProviders {
    USER_INFO
  }
}
