package functional.stubs;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/** A callback handler double for the stub server, which authenticates no one. */
public class StubAuthenticateCallbackHandler implements AuthenticateCallbackHandler {

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
  }

  /**
   * No callback is filled in or rejected, so the handler supplies no credentials to any caller.
   */
  @Override
  public void handle(Callback[] callbacks) {
  }

  @Override
  public void close() {
  }
}
