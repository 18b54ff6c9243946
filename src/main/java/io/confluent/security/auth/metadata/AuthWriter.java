package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/** Changes the role bindings and ACLs of the auth store. */
public interface AuthWriter {

  CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                               Collection<ResourcePattern> resources);

  CompletionStage<Void> replaceResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                                   Collection<ResourcePattern> resources);

  /** Removes the whole binding of the role, with all its resources. */
  CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  /** Removes the resources that match the filters from the binding of the role. */
  CompletionStage<Void> removeResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                                  Collection<ResourcePatternFilter> filters);

  CompletionStage<Void> createAcls(Scope scope, AclBinding aclBinding);

  Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(Scope scope, List<AclBinding> aclBindings);

  /** Deletes the ACLs that match the filter, on resources that the predicate accepts. */
  CompletionStage<Collection<AclBinding>> deleteAcls(Scope scope, AclBindingFilter filter,
                                                     Predicate<ResourcePattern> resourceAccess);

  Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(Scope scope,
                                                                     List<AclBindingFilter> filters,
                                                                     Predicate<ResourcePattern> resourceAccess);
}
