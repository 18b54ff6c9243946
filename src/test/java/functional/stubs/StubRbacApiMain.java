/*
 * Starts the stub RBAC API server with default params as a standalone process and blocks until it
 * stops.
 */
package functional.stubs;

import io.confluent.rbacapi.app.RbacApiApplication;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubRbacApiMain {

  private static final Logger log = LoggerFactory.getLogger(StubRbacApiMain.class);

  public static void main(String[] args) throws IOException {

    try {
      RbacApiApplication stubApp = StubApplicationUtil.createStub();

      stubApp.start();
      log.info("Stub Api Server started, listening for requests...");
      // join keeps main blocked while the server runs.
      stubApp.join();

    } catch (Exception e) {
      log.error("Stub Api Server died unexpectedly: ", e);
      // Exit code 1 tells the launching process that the server failed to start or stopped with an
      // error.
      System.exit(1);
    }
  }
}
