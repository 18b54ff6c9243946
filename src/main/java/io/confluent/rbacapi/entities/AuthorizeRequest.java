/*
 * JSON body naming a principal, an optional host and the actions to check. The two-argument
 * constructor leaves host null, and NON_NULL inclusion then leaves host out of the JSON written.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

/** The actions to authorize for a principal, from a host (any host when none is given). */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthorizeRequest {

  @JsonProperty("userPrincipal")
  public final String userPrincipal;

  @JsonProperty("host")
  public final String host;

  @JsonProperty("actions")
  public final List<Action> actions;

  public AuthorizeRequest(String userPrincipal, List<Action> actions) {
    this(userPrincipal, null, actions);
  }

  /**
   * Jackson binds all three properties here, and a missing host property yields null.
   */
  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("host") String host,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.host = host;
    this.actions = actions;
  }
}
