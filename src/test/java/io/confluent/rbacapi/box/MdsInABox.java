/*
 * Starts an in-process LDAP server, creates an "mds" user, builds RBAC Kafka clusters from an
 * LDAP-with-tokens config with OpenAPI enabled on the metadata broker, and prints the metadata
 * cluster id and a Swagger UI address.
 */
package io.confluent.rbacapi.box;

import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.logging.LogManager;

import org.slf4j.bridge.SLF4JBridgeHandler;

import utils.KafkaConfigSetupHelper;

public class MdsInABox {

  static {
    // Runs before main: resetting java.util.logging and installing the bridge sends JUL output
    // through SLF4J before any server starts.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  private static RbacClusters rbacClusters;

  public static void main(String[] args) throws Exception {
    // LDAP has to be running before the user is created and before the clusters read the config.
    LdapServer.defaultSetup().start();
    LdapCrud ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUser("mds");
    RbacClusters.Config config = KafkaConfigSetupHelper.ldapWithTokens("mds");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.openapi.enable", "true");
    rbacClusters = new RbacClusters(config);
    String metadataClusterId = rbacClusters.metadataClusterId();
    System.out.println("\n\n");
    System.out.println("Mds cluster id is : "+metadataClusterId);
    System.out.println("\n");
    // The printed address is fixed text and is not read from the cluster config.
    System.out.println("SwaggerUI available at : http://localhost:8090/security/openapi/swagger-ui/index.html");
    System.out.println("\n\n");
  }

}
