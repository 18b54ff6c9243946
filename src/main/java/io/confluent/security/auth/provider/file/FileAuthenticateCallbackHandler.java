package io.confluent.security.auth.provider.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * Checks user names and passwords against the file named by {@code user.store.file.path},
 * which holds one {@code user: password} line per user, read once at configure.
 */
public class FileAuthenticateCallbackHandler implements AuthenticateCallbackHandler {

  private static final String FILE_PATH_CONFIG = "user.store.file.path";

  private final Properties passwords = new Properties();

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    Object path = configs.get(FILE_PATH_CONFIG);
    if (path == null) {
      throw new ConfigException(FILE_PATH_CONFIG + " is not set");
    }
    try (Reader reader = Files.newBufferedReader(Paths.get(path.toString()),
        StandardCharsets.UTF_8)) {
      passwords.load(reader);
    } catch (IOException e) {
      throw new ConfigException(FILE_PATH_CONFIG, path, "Cannot read the user store: " + e);
    }
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    String userName = null;
    PlainAuthenticateCallback passwordCallback = null;
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        NameCallback nameCallback = (NameCallback) callback;
        userName = nameCallback.getDefaultName() != null
            ? nameCallback.getDefaultName() : nameCallback.getName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        passwordCallback = (PlainAuthenticateCallback) callback;
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
    if (passwordCallback != null) {
      passwordCallback.authenticated(userName != null
          && authenticate(userName, new String(passwordCallback.password())));
    }
  }

  @Override
  public void close() {
  }

  private boolean authenticate(String userName, String password) {
    String expected = passwords.getProperty(userName);
    return expected != null && !password.isEmpty()
        && MessageDigest.isEqual(expected.trim().getBytes(StandardCharsets.UTF_8),
            password.getBytes(StandardCharsets.UTF_8));
  }
}
