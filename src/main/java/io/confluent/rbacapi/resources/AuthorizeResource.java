/*
 * Checks a list of actions for a principal named in the body, not for the caller. It validates the
 * principal and every action, then passes them to the Authorizer and returns its results
 * unchanged.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.validation.ValidationUtil;
import io.confluent.rbacapi.validation.ValidationUtil.OperationHolder;
import io.confluent.rbacapi.validation.ValidationUtil.PrincipalHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ResourceTypeHolder;
import io.confluent.rbacapi.validation.ValidationUtil.ScopeHolder;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.SecurityUtils;

/** Authorizes a list of actions for a principal. */
@Path("/1.0/authorize")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AuthorizeResource {

  private final Authorizer authorizer;

  public AuthorizeResource(Authorizer authorizer) {
    this.authorizer = authorizer;
  }

  @PUT
  public List<AuthorizeResult> authorize(AuthorizeRequest request) {
    ValidationUtil.validate(new PrincipalHolder(request.userPrincipal));
    // A missing action list is treated as empty instead of failing.
    List<Action> actions = request.actions == null ? Collections.emptyList() : request.actions;
    for (Action action : actions) {
      // Every action is validated before anything is authorized, so a single bad scope, resource
      // type or operation fails the whole request.
      ValidationUtil.validate(new ScopeHolder(action.scope()),
          new ResourceTypeHolder(action.resourceType()),
          new OperationHolder(action.operation()));
    }
    // Without a host, the check is made for AccessRule.WILDCARD_HOST.
    String host = request.host == null ? AccessRule.WILDCARD_HOST : request.host;
    // parseKafkaPrincipal splits the validated "Type:name" string, for example "User:alice", into
    // type and name.
    return authorizer.authorize(SecurityUtils.parseKafkaPrincipal(request.userPrincipal), host, actions);
  }
}
