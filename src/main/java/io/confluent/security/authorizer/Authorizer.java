package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Authorizes actions of a principal, giving one result per action, in order. */
public interface Authorizer {

  List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions);
}
