package functional.stubs;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** An authorizer double that allows every action. */
public class StubAuthorizer implements Authorizer {

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    // One ALLOWED result is returned per action, in the same order, so the result size always
    // equals the input size. An empty list yields an empty list.
    return actions.stream().map(action -> AuthorizeResult.ALLOWED).collect(Collectors.toList());
  }
}
