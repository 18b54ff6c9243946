/*
 * Serves static files from the swagger-ui webjar on the classpath. The file path from the URL is
 * appended to the webjar directory and loaded as a classpath resource, then returned with a
 * content type guessed from its name.
 */
package io.confluent.rbacapi.swagger;

import java.io.InputStream;
import java.net.URLConnection;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/** Serves the files of Swagger UI (the swagger-ui webjar) at openapi/swagger-ui/. */
@Path("/openapi/swagger-ui")
public class SwaggerFilesResource {

  /**
   * Every request gets a 404 unless a webjar with exactly this directory is on the classpath.
   */
  private static final String WEBJAR_PATH = "/META-INF/resources/webjars/swagger-ui/4.19.1/";

  @GET
  @Path("{file: .+}")
  public Response file(@PathParam("file") String file) {
    // Paths containing .. are refused before any lookup, so they get the same 404 as files that do
    // not exist.
    InputStream content = file.contains("..") ? null : getClass().getResourceAsStream(WEBJAR_PATH + file);
    if (content == null) {
      throw new NotFoundException("No such file: " + file);
    }
    String type = URLConnection.guessContentTypeFromName(file);
    // guessContentTypeFromName returns null for names it does not know. In that case .js files get
    // a JavaScript type and everything else is sent as octet-stream.
    if (type == null) {
      type = file.endsWith(".js") ? "application/javascript" : "application/octet-stream";
    }
    return Response.ok(content, type).build();
  }
}
