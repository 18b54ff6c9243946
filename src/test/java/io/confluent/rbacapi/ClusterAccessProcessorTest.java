/*
 * Tests how ClusterAccessProcessor turns a user's RBAC role bindings into a ClusterAccessInfo,
 * which holds a cluster-level access list and an access list per resource type. Each test stubs
 * the mocked AuthCache to return a fixed set of bindings for one scope and calls process. It then
 * checks that the bindings were fetched exactly once for that single scope, and checks the
 * resulting lists. Roles are resolved against the default RBAC policy that setup installs.
 */
package io.confluent.rbacapi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.services.ClusterAccessProcessor;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import utils.ScopeBuilder;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static utils.RolesTestUtils.RESOURCE_OWNER_ROLE;
import static utils.RolesTestUtils.SECURITY_ADMIN_ROLE;

@RunWith(DataProviderRunner.class)
public class ClusterAccessProcessorTest {

  /**
   * Shared principal used both when stubbing the cache and when calling process, so the eq
   * matchers line up.
   */
  private final static KafkaPrincipal USER_1 =  new KafkaPrincipal("User", "user1");

  @Mock
  private AuthCache authCache;

  @Mock
  private Authorizer authorizer;

  private ClusterAccessProcessor clusterAccessProcessor;

  @Before
  public void setup() {
    // Mocks must exist before the stubbing below, and before the processor receives authCache.
    MockitoAnnotations.initMocks(this);
    // Stubbed before the processor is built, so anything the processor reads from
    // authCache.rbacRoles() sees the default policy.
    when(authCache.rbacRoles()).thenReturn(RbacRoles.loadDefaultPolicy());
    clusterAccessProcessor = new ClusterAccessProcessor(authCache);
  }

  @After
  public void tearDown() {
    // Clears stubs and recorded calls so the times(1) checks count only the current test's calls.
    reset(authCache, authorizer);
  }

  @Test
  public void testSecurityAdminAndResourceOwner() {
    Scope kafkaScope = ScopeBuilder.withKafka("K1").build();
    // The eq matchers mean the stub answers only for this principal and exactly the one-element
    // scope set; any other arguments get Mockito's default empty set.
    when(
        authCache.rbacRoleBindings(eq(USER_1), eq(ImmutableSet.of(kafkaScope))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    RESOURCE_OWNER_ROLE.name(),
                    kafkaScope,
                    Collections.singletonList(literal("Topic", "kafka1_t1"))),
                new RoleBinding(
                    USER_1, SECURITY_ADMIN_ROLE.name(), kafkaScope, Collections.emptyList())));

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, kafkaScope);
    verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope));
    // SecurityAdmin contributes DescribeAccess at cluster level and on every Kafka resource type;
    // the ResourceOwner binding on topic kafka1_t1 adds AlterAccess to Topic only.
    assertThat(clusterAccessInfo,
        equalTo(
            new ClusterAccessInfo(
              ImmutableList.of("DescribeAccess"),
              ImmutableMap.of(
                "Cluster",
                ImmutableList.of("DescribeAccess"),
                "Group",
                ImmutableList.of("DescribeAccess"),
                "Topic",
                ImmutableList.of("AlterAccess", "DescribeAccess"),
                "TransactionalId",
                ImmutableList.of("DescribeAccess"))
            )));
  }

  @DataProvider
  public static Object[][] kafkaResourceTypes() {
    // One row per Kafka resource type, so each run places the ResourceOwner binding on a different
    // type.
    return new Object[][] {{"Cluster" }, {"Group"}, {"Topic"}, {"TransactionalId"} };
  }

  @Test
  @UseDataProvider("kafkaResourceTypes")
  public void testResourceOwnerRole(String resourceType) {
    Scope kafkaScope = ScopeBuilder.withKafka("K1").build();
    // The second binding names a resource type outside the Kafka set; the key-set check below
    // expects it to contribute no entry.
    when(
        authCache.rbacRoleBindings(eq(USER_1), eq(ImmutableSet.of(kafkaScope))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    RESOURCE_OWNER_ROLE.name(),
                    kafkaScope,
                    Collections.singletonList(literal(resourceType, "kafka1_t1"))),
                new RoleBinding(
                    USER_1, RESOURCE_OWNER_ROLE.name(), kafkaScope, Collections.singletonList(literal("BadResourceType", "pants")))));

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, kafkaScope);
    verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope));
    // ResourceOwner bound to a resource gives no cluster-level access.
    assertThat(clusterAccessInfo.getClusterAccess(), equalTo(ImmutableList.of()));
    // Copied into a mutable HashSet because the remove below would throw
    // UnsupportedOperationException on an ImmutableSet.
    Set<String> kafkaResourceTypes = new HashSet<>(
        ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId"));
    assertThat(
        clusterAccessInfo.getResourcesAccess().keySet(),
        equalTo(kafkaResourceTypes));
    assertThat(
        clusterAccessInfo.getResourcesAccess().get(resourceType),
        equalTo(ImmutableList.of("AlterAccess", "DescribeAccess") ));
    // The bound type was checked above; every other Kafka type must report an empty list.
    kafkaResourceTypes.remove(resourceType);
    kafkaResourceTypes.forEach(rt -> {
      assertThat(
        clusterAccessInfo.getResourcesAccess().get(rt),
        equalTo(ImmutableList.of()));

    });
  }



  @DataProvider
  public static Object[][] kafkaClusterRoleData() {
    // Each row pairs a cluster-scoped role with the list expected both at cluster level and for
    // every resource type. For example, SecurityAdmin yields only DescribeAccess, and ClusterAdmin
    // and Operator yield nothing.
    return new Object[][] {
      {"SystemAdmin",
        ImmutableList.of("AlterAccess", "DescribeAccess")},
      {"UserAdmin",
        ImmutableList.of("AlterAccess", "DescribeAccess")},
      {"SecurityAdmin",
        ImmutableList.of("DescribeAccess")},
      {"ClusterAdmin",
        ImmutableList.of()},
      {"Operator",
        ImmutableList.of()}
    };
  }

  @Test
  @UseDataProvider("kafkaClusterRoleData")
  public void testClusterScopedRole(String clusterRole, List<String> accessList) {
    Scope kafkaScope = ScopeBuilder.withKafka("K1").build();
    when(
        authCache.rbacRoleBindings(eq(USER_1), eq(ImmutableSet.of(kafkaScope))))
        .thenReturn(
            ImmutableSet.of(
                new RoleBinding(
                    USER_1,
                    clusterRole,
                    kafkaScope,
                    Collections.emptyList())));

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, kafkaScope);
    verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(kafkaScope));
    assertThat(clusterAccessInfo.getClusterAccess(), equalTo(accessList));

    // Left immutable because this set is only read here.
    Set<String> kafkaResourceTypes = ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId");
    assertThat(
        clusterAccessInfo.getResourcesAccess().keySet(),
        equalTo(kafkaResourceTypes));

    kafkaResourceTypes.forEach(rt -> assertThat(clusterAccessInfo.getResourcesAccess().get(rt), equalTo(accessList)));

  }

  @DataProvider
  public static Object[][] emptyScopeData() {
    // A Kafka-only scope lists the four Kafka resource types. Adding a Connect, Schema Registry or
    // KSQL cluster to the scope narrows the keys to that component's single type.
    return new Object[][] {
        {
          ScopeBuilder.withKafka("K1").build(),
          ImmutableSet.of("Topic", "Cluster", "Group", "TransactionalId") },
        {
        ScopeBuilder.withKafka("K1").withConnect("C1").build(),
        ImmutableSet.of("Connector")
      },
        {
          ScopeBuilder.withKafka("K1").withSR("S1").build(),
          ImmutableSet.of("Subject")
        },
        {
          ScopeBuilder.withKafka("K1").withKSQL("ksql1").build(),
          ImmutableSet.of("KsqlCluster")
        }
    };
  }

  @Test
  @UseDataProvider("emptyScopeData")
  public void testNoopResults(Scope scope, Set<String> resourceTypes) {
    // No bindings at all, so every access list is expected to be empty.
    when(
        authCache.rbacRoleBindings(eq(USER_1), eq(ImmutableSet.of(scope))))
        .thenReturn(ImmutableSet.of()
        );

    ClusterAccessInfo clusterAccessInfo = clusterAccessProcessor.process(USER_1, scope);
    verify(authCache, Mockito.times(1)).rbacRoleBindings(USER_1, ImmutableSet.of(scope));
    assertThat(clusterAccessInfo.getClusterAccess(), equalTo(ImmutableList.of()));
    // Resource-type keys are still expected even with no bindings; only the key set is checked,
    // not the values.
    assertThat(clusterAccessInfo.getResourcesAccess().keySet(), equalTo(resourceTypes));
  }

  /**
   * Builds an exact-name (LITERAL) pattern for the role bindings above.
   */
  private ResourcePattern literal(String type, String name) {
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }

}
