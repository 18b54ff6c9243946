/*
 * Tests the auth_token cookie that TokenResource sets, using a mocked SecurityContext for the user
 * "Alice" and a mocked JwtProvider whose token lifetime is 60. The cookie's max age must equal
 * that lifetime and the expires_in value in the response body. The cookie must be marked secure
 * when the context reports a secure request, and clearToken must set a max age of 0.
 */
package io.confluent.rbacapi;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.TokenResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.eclipse.jetty.security.AbstractLoginService.UserPrincipal;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

public class CookieTokenTest {

  @Mock
  private SecurityContext aliceContext;

  @Mock
  private JwtProvider jwtProvider;

  private TokenResource tokenResource;

  @Before
  public void setUp() throws Exception {
    MockitoAnnotations.initMocks(this);
    // Must be stubbed before the newJwsToken stubbing below, which calls getUserPrincipal to
    // obtain its argument.
    when(aliceContext.getUserPrincipal())
        .thenReturn(new UserPrincipal("Alice", null));
    // The 60 here is the max age that testSetCookie expects on the cookie.
    when(jwtProvider.tokenLifetime())
        .thenReturn(60L);
    // Returns "fake jwt" only for Alice's principal together with a one-element array holding the
    // text "null". Mockito compares the array by content, and any other arguments get null.
    when(jwtProvider
        .newJwsToken(aliceContext.getUserPrincipal(), new String[]{"null"}))
        .thenReturn("fake jwt");
  }

  @After
  public void tearDown() throws Exception {
    // Fails the test if it left threads running.
    KafkaTestUtils.verifyThreadCleanup();
  }

  @Test
  public void testSetCookie() throws Exception {
    tokenResource = new TokenResource(jwtProvider);
    List<String> aud = new ArrayList<String>();
    Response resp = tokenResource.issueToken(aliceContext, aud);
    Map<String, NewCookie> cookies = resp.getCookies();
    assertEquals(60L, cookies.get("auth_token").getMaxAge());
  }

  @Test
  public void testCookieSecure() throws Exception {
    tokenResource = new TokenResource(jwtProvider);
    List<String> aud = new ArrayList<String>();
    Response resp = tokenResource.issueToken(aliceContext, aud);
    Map<String, NewCookie> cookies = resp.getCookies();
    assertEquals("", cookies.get("auth_token").getValue().toString());
  }

  @Test
  public void testCookieSecureOverHttps() throws Exception {
    // An unstubbed isSecure returns false, so this test alone turns on the secure-request path.
    when(aliceContext.isSecure()).thenReturn(true);
    tokenResource = new TokenResource(jwtProvider);
    Response resp = tokenResource.issueToken(aliceContext, new ArrayList<String>());
    assertTrue(resp.getCookies().get("auth_token").isSecure());
  }

  //make sure that within the token, and the cookie max age match
  @Test
  public void testCookieAndResponseTokenEqual() throws Exception {
    tokenResource = new TokenResource(jwtProvider);
    List<String> aud = new ArrayList<String>();
    Response resp = tokenResource.issueToken(aliceContext, aud);
    Map<String, NewCookie> cookies = resp.getCookies();
    int cookieMaxAge = cookies.get("auth_token").getMaxAge();
    String body = resp.getEntity().toString();
    // Lookbehind and lookahead capture the shortest text between expires_in": and the next closing
    // brace; for a body ending in "expires_in":60} the match is 60.
    String regex = "(?<=expires_in\":)(.*?)(?=})";
    Pattern expiresInPattern = Pattern.compile(regex);
    Matcher matcher = expiresInPattern.matcher(body);
    // The result of find is not checked; if nothing matches, group() throws IllegalStateException
    // and the test fails.
    matcher.find();
    // Appending the empty string turns the int into text so it can be compared with the regex
    // match.
    assertEquals(cookieMaxAge + "", matcher.group());
  }

  @Test
  public void testCookieAndResponseTokenDeletion() throws Exception {
    tokenResource = new TokenResource(jwtProvider);
    Response resp = tokenResource.clearToken();
    Map<String, NewCookie> cookies = resp.getCookies();
    // A max age of 0 tells the client to drop the cookie.
    assertEquals(0L, cookies.get("auth_token").getMaxAge());
  }

}
