/*
 * Runs the shared user and group tests against an MDS set to LDAP search mode GROUPS, with the
 * memberof attribute overridden and the refresh interval matching the poll interval. Its own tests
 * show that in this mode groups are listed as soon as they exist, while users are listed only once
 * they belong to a group.
 */
package integration.rbacapi.api;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.security.test.utils.RbacClusters;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;

@Category(IntegrationTest.class)
public class UserGroupTestsWithLdapSearchModeToGroups extends UserGroupTestsCommon {

  @BeforeClass
  public static void setupConfig() throws Exception {
    RbacClusters.Config rbacConfig = KafkaConfigSetupHelper.justLDAP("kafka");
    // Overrides must be set before setupClusters, since the config is handed over when the
    // clusters are built.
    rbacConfig.overrideMetadataBrokerConfig("ldap.refresh.interval.ms",
        String.valueOf(LDAP_REFRESH_INTERVAL_MS));
    rbacConfig.overrideMetadataBrokerConfig("ldap.search.mode", "GROUPS");
    rbacConfig.overrideMetadataBrokerConfig("ldap.user.memberof.attribute", "mail");
    setupClusters(rbacConfig);
  }

  @Test
  public void contentCheck_cleanSlate() throws Exception {
    // No test group exists yet, so both lists are empty although the base users exist in LDAP. The
    // expected user list, which includes them, therefore differs, while the expected group list is
    // also empty and matches.
    Assert.assertTrue(getGroupListReturnedByMds().isEmpty());
    Assert.assertTrue(getUserListReturnedByMds().isEmpty());

    Assert.assertNotEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds());
    Assert.assertEquals(getExpectedListOfAllGroups(), getGroupListReturnedByMds());
  }

  @Test
  public void contentCheck_shouldSeeBasicGroupList() {
    // Each create or delete is followed by a wait until the MDS group list equals the local list.
    String group1 = createGroup();
    waitAndCheckForMdsGroupsToMatchLocalGroups();

    String group2 = createGroup();
    waitAndCheckForMdsGroupsToMatchLocalGroups();

    deleteGroup(group1);
    waitAndCheckForMdsGroupsToMatchLocalGroups();

    deleteGroup(group2);
    waitAndCheckForMdsGroupsToMatchLocalGroups();
  }

  @Test
  public void contentCheck_shouldSeeUsersOnlyWhenInAGroup() throws Exception {
    Assert.assertTrue(getUserListReturnedByMds().isEmpty());

    String user1 = createUser();
    String user2 = createUser();

    // A group with no members: once it appears, a refresh has happened, so an empty user list
    // proves users without a group are not listed.
    String dummyGroup = createGroup();
    waitAndCheckForGroupToAppear(dummyGroup);
    Assert.assertTrue(getUserListReturnedByMds().isEmpty());

    String group1 = createGroup();
    String group2 = createGroup();

    addUserToGroup(user1, group1);
    waitAndCheckForUserToAppear(user1);

    addUserToGroup(user2, group2);
    waitAndCheckForUserToAppear(user2);

    // The base users are not yet in any group, so the expected user list, which includes them,
    // must still differ.
    Assert.assertNotEquals(getExpectedListOfAllUsers(), getUserListReturnedByMds());

    String adminGroup = createGroup();
    addUserToGroup(BROKER_USER, adminGroup);
    addUserToGroup(USER_ADMIN, adminGroup);

    waitAndCheckForMdsUsersToMatchLocalUsers();

    deleteUser(user2);
    waitAndCheckForUserToDisappear(user2);

    // Deleting group1 removes the only group user1 belonged to.
    deleteGroup(group1);
    waitAndCheckForGroupToDisappear(group1);

    Assert.assertFalse(getUserListReturnedByMds().contains(user1));
  }
}
