/*
 * Base SASL PLAIN callback handler. handle collects the user name and the password callback from
 * one batch, then sets that callback's authenticated flag from the subclass's authenticate check.
 * Subclasses supply configure and authenticate.
 */
package io.confluent.security.auth.provider;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * A login by user name (NameCallback) and password (PlainAuthenticateCallback): the password
 * callback is authenticated when {@link #authenticate} accepts the pair.
 */
public abstract class PasswordCallbackHandler implements AuthenticateCallbackHandler {

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    String userName = null;
    PlainAuthenticateCallback passwordCallback = null;
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        NameCallback nameCallback = (NameCallback) callback;
        // The default name is preferred, so a NameCallback that carries both a default and a set
        // name yields the default.
        userName = nameCallback.getDefaultName() != null
            ? nameCallback.getDefaultName() : nameCallback.getName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        passwordCallback = (PlainAuthenticateCallback) callback;
      } else {
        // Any other callback type aborts the whole batch before authentication is tried.
        throw new UnsupportedCallbackException(callback);
      }
    }
    if (passwordCallback != null) {
      // A missing user name gives false without calling authenticate. A batch with no password
      // callback sets nothing.
      passwordCallback.authenticated(userName != null
          && authenticate(userName, new String(passwordCallback.password())));
    }
  }

  @Override
  public void close() {
  }

  /** Returns true if the password is the user's. */
  protected abstract boolean authenticate(String userName, String password);
}
