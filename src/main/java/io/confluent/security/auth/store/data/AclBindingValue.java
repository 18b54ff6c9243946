package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collection;

/** The ACL rules of an {@link AclBindingKey}. */
public class AclBindingValue implements AuthValue {

  private final Collection<AclRule> aclRules;

  public AclBindingValue(Collection<AclRule> aclRules) {
    // The copy means later changes to the caller's collection do not alter this value.
    this.aclRules = new ArrayList<>(aclRules);
  }

  /** Returns a copy of the rules, which the caller may change to build a new value from. */
  public Collection<AclRule> aclRules() {
    return new ArrayList<>(aclRules);
  }
}
