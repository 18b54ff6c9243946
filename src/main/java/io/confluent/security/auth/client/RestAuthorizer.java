package io.confluent.security.auth.client;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Authorizes through the MDS over HTTP(S): see {@link RestClient} for its settings. Configuring
 * it checks that the MDS answers and takes the credentials.
 */
public class RestAuthorizer implements Authorizer, Configurable, Closeable {

  private RestClient restClient;

  @Override
  public void configure(Map<String, ?> configs) {
    restClient = RestClient.connect(configs, "");
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    return restClient.execute(restClient.api().authorize(new AuthorizeRequest(principal.toString(), host, actions)));
  }

  @Override
  public void close() {
    if (restClient != null) {
      restClient.close();
    }
  }
}
