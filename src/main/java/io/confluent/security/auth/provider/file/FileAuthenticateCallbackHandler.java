/*
 * PLAIN authentication against a properties file. configure loads the file once into passwords.
 * authenticate then compares the given password with the trimmed stored value for that user name.
 */
package io.confluent.security.auth.provider.file;

import io.confluent.security.auth.provider.PasswordCallbackHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.ConfigException;

/**
 * Checks user names and passwords against the file named by {@code user.store.file.path},
 * which holds one {@code user: password} line per user, read once at configure.
 */
public class FileAuthenticateCallbackHandler extends PasswordCallbackHandler {

  private static final String FILE_PATH_CONFIG = "user.store.file.path";

  /**
   * Filled only by configure. Before configure runs it is empty, so every user is rejected.
   */
  private final Properties passwords = new Properties();

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    Object path = configs.get(FILE_PATH_CONFIG);
    if (path == null) {
      throw new ConfigException(FILE_PATH_CONFIG + " is not set");
    }
    // Reading through a UTF-8 Reader lets the file hold non-ASCII text directly, instead of the
    // ISO-8859-1 form used when Properties loads from a stream.
    try (Reader reader = Files.newBufferedReader(Paths.get(path.toString()),
        StandardCharsets.UTF_8)) {
      passwords.load(reader);
    } catch (IOException e) {
      throw new ConfigException(FILE_PATH_CONFIG, path, "Cannot read the user store: " + e);
    }
  }

  @Override
  protected boolean authenticate(String userName, String password) {
    String expected = passwords.getProperty(userName);
    // An empty password always fails. The stored value is trimmed because trailing blanks on a
    // line would otherwise become part of it. MessageDigest.isEqual compares the two byte arrays
    // without stopping at the first difference.
    return expected != null && !password.isEmpty()
        && MessageDigest.isEqual(expected.trim().getBytes(StandardCharsets.UTF_8),
            password.getBytes(StandardCharsets.UTF_8));
  }
}
