/*
 * Two read-only endpoints: one returns the metadata cluster id fixed at construction as plain
 * text, and the other returns the AuthStore's active node URLs for a protocol.
 */
package io.confluent.rbacapi.resources;

import io.confluent.security.auth.metadata.AuthStore;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** The metadata cluster's id and its active MDS nodes. */
@Path("/1.0")
public class MetadataResource {

  private final AuthStore authStore;
  private final String metadataClusterId;

  public MetadataResource(AuthStore authStore, String metadataClusterId) {
    this.authStore = authStore;
    this.metadataClusterId = metadataClusterId;
  }

  @GET
  @Path("metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return metadataClusterId;
  }

  @GET
  @Path("activenodes/{protocol}")
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> activeNodes(@PathParam("protocol") String protocol) {
    // Each URL is rendered with URL.toString, so the reply is a JSON array of strings in the
    // store's order.
    return authStore.activeNodeUrls(protocol).stream().map(URL::toString).collect(Collectors.toList());
  }
}
