/*
 * Carries an issued token with its type and lifetime, and renders itself as JSON under the
 * auth_token, token_type and expires_in keys through one shared ObjectMapper.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** An issued authentication token, its type and how many seconds it stays valid. */
public class AuthenticationResponse {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Jackson writes these annotated private fields, since authenticationToken() is not a bean-style
   * getter.
   */
  @JsonProperty("auth_token")
  private final String authenticationToken;

  @JsonProperty("token_type")
  private final String tokenType;

  @JsonProperty("expires_in")
  private final long expiresIn;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authenticationToken,
                                @JsonProperty("token_type") String tokenType,
                                @JsonProperty("expires_in") long expiresIn) {
    this.authenticationToken = authenticationToken;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }

  public String authenticationToken() {
    return authenticationToken;
  }

  /** The response as JSON. */
  @Override
  public String toString() {
    try {
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // Serialization failure is wrapped as an unchecked exception because toString cannot throw
      // checked ones.
      throw new IllegalStateException(e);
    }
  }
}
