/*
 * Request filter, run at AUTHENTICATION priority, that reads the Authorization header and replaces
 * the request's security context with a User principal named after the authenticated caller. Basic
 * credentials are Base64-decoded, split at the first colon and handed to the Kafka callback
 * handler as name and password callbacks. Bearer tokens go to the JWT provider, whose verify
 * result becomes the user name. Every failure yields null, and a null user ends in
 * NotAuthorizedException carrying a Basic challenge, which the client-error mapper answers as a
 * 401.
 */
package io.confluent.rbacapi.login;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.annotation.Priority;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.jose4j.jwt.consumer.InvalidJwtException;

/**
 * Authenticates every request: BASIC checks the user name and password with the callback
 * handler; BEARER accepts a token of the JWT provider, or BASIC credentials. The caller then
 * reaches the resources as User:name; without credentials it gets a 401. Swagger UI is open.
 */
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

  private static final String BASIC = "Basic ";
  private static final String BEARER = "Bearer ";
  /** Swagger UI's files are open to all. */
  private static final String OPENAPI_PATH = "openapi/";

  private final AuthenticateCallbackHandler callbackHandler;
  private final JwtProvider jwtProvider;

  /** A null JWT provider allows BASIC only. */
  public AuthenticationFilter(AuthenticateCallbackHandler callbackHandler, JwtProvider jwtProvider) {
    this.callbackHandler = callbackHandler;
    this.jwtProvider = jwtProvider;
  }

  @Override
  public void filter(ContainerRequestContext request) {
    // The prefix is matched against the path relative to the application base; matching requests
    // keep the container's original security context.
    if (request.getUriInfo().getPath().startsWith(OPENAPI_PATH)) {
      return;
    }
    String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
    String user = null;
    String scheme = null;
    // The prefixes are case-sensitive and include the trailing space, so "basic abc" or a bare
    // "Basic" gets no user and a 401.
    if (authorization != null && authorization.startsWith(BASIC)) {
      user = basicUser(authorization.substring(BASIC.length()));
      scheme = SecurityContext.BASIC_AUTH;
    } else if (authorization != null && authorization.startsWith(BEARER) && jwtProvider != null) {
      user = tokenUser(authorization.substring(BEARER.length()));
      scheme = "BEARER";
    }
    if (user == null) {
      // The second argument becomes the WWW-Authenticate challenge of the 401 reply.
      throw new NotAuthorizedException("Unauthorized", "Basic realm=\"MDS\"");
    }
    // isSecure is carried over from the container's context, so HTTPS detection still works after
    // the context is swapped.
    request.setSecurityContext(new UserSecurityContext(
        new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user), scheme, request.getSecurityContext().isSecure()));
  }

  private String basicUser(String encoded) {
    String credentials;
    try {
      // trim drops extra spaces after "Basic "; malformed Base64 throws IllegalArgumentException
      // and is answered with null, hence a 401.
      credentials = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    // Splitting at the first colon lets passwords contain colons: "alice:a:b" gives user "alice"
    // and password "a:b". A missing colon or a missing handler means Basic can never succeed.
    int colon = credentials.indexOf(':');
    if (colon < 0 || callbackHandler == null) {
      return null;
    }
    String user = credentials.substring(0, colon);
    NameCallback nameCallback = new NameCallback("user: ", user);
    PlainAuthenticateCallback passwordCallback =
        new PlainAuthenticateCallback(credentials.substring(colon + 1).toCharArray());
    try {
      callbackHandler.handle(new Callback[]{nameCallback, passwordCallback});
    } catch (IOException | UnsupportedCallbackException e) {
      return null;
    }
    // authenticated() stays false unless the handler marked the password as valid.
    return passwordCallback.authenticated() ? user : null;
  }

  private String tokenUser(String token) {
    try {
      // An InvalidJwtException or IllegalStateException from verify is answered with null, hence a
      // 401.
      return jwtProvider.verify(token.trim());
    } catch (InvalidJwtException | IllegalStateException e) {
      return null;
    }
  }

  /** The security context of an authenticated caller. */
  private static final class UserSecurityContext implements SecurityContext {
    private final Principal principal;
    private final String scheme;
    private final boolean secure;

    private UserSecurityContext(Principal principal, String scheme, boolean secure) {
      this.principal = principal;
      this.scheme = scheme;
      this.secure = secure;
    }

    @Override
    public Principal getUserPrincipal() {
      return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
      // No roles are modelled, so any isUserInRole check, such as one from @RolesAllowed, fails.
      return false;
    }

    @Override
    public boolean isSecure() {
      return secure;
    }

    @Override
    public String getAuthenticationScheme() {
      return scheme;
    }
  }
}
