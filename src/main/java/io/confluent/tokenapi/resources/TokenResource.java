/*
 * Hands the security context's principal and any aud query values to the JwtProvider, then returns
 * the signed token with its type and lifetime. DELETE expires the cookie. Both responses build
 * their cookie in tokenCookie, so the name and path match and the empty zero-age cookie replaces
 * the issued one.
 */
package io.confluent.tokenapi.resources;

import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Issues an authentication token to the authenticated caller, in the body and in an HttpOnly
 * cookie (Secure when issued over HTTPS), and clears that cookie.
 */
@Path("/1.0/authenticate")
@Produces(MediaType.APPLICATION_JSON)
public class TokenResource {

  private static final String TOKEN_COOKIE = "auth_token";
  private static final String TOKEN_TYPE = "Bearer";

  private final JwtProvider jwtProvider;

  public TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  @GET
  public Response issueToken(@Context SecurityContext securityContext,
                             @QueryParam("aud") List<String> audience) {
    // A null list becomes an empty array; ?aud=a&aud=b gives {a, b} in query order.
    String[] audiences = audience == null ? new String[0] : audience.toArray(new String[0]);
    String token = jwtProvider.newJwsToken(securityContext.getUserPrincipal(), audiences);
    long lifetime = jwtProvider.tokenLifetime();
    // The lifetime is also the cookie's max age in seconds. toIntExact throws ArithmeticException
    // above Integer.MAX_VALUE, and a null token gives an empty cookie value.
    return Response.ok(new AuthenticationResponse(token, TOKEN_TYPE, lifetime))
        .cookie(tokenCookie(token == null ? "" : token, Math.toIntExact(lifetime),
            securityContext.isSecure()))
        .build();
  }

  @DELETE
  public Response clearToken() {
    // A max age of 0 tells the client to drop the cookie at once.
    return Response.noContent().cookie(tokenCookie("", 0, false)).build();
  }

  private static NewCookie tokenCookie(String value, int maxAge, boolean secure) {
    return new NewCookie(TOKEN_COOKIE, value, "/", null, Cookie.DEFAULT_VERSION, null, maxAge,
        null, secure, true);
  }
}
