/*
 * Declares the MDS calls as a Retrofit interface, where each method maps to one HTTP verb and a
 * path relative to the client's base URL. @Path arguments fill URL segments, @Query arguments are
 * appended, and @Body objects are serialized by the converters the client was built with. Each
 * method returns an unexecuted Call, so nothing is sent until the caller runs execute() or
 * enqueue(). Build instances with RbacRetrofitFactory: its plain-text converter reads the bare
 * String responses, and Jackson, set up by MdsJson, reads the rest.
 */
package io.confluent.rbacapi.retrofit;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The MDS REST API (/security/1.0), as a Retrofit client interface. */
public interface RbacRestApi {

  /**
   * The response type is exactly String, so the factory's plain-text converter reads the raw body
   * as text instead of parsing it as JSON.
   */
  @GET("security/1.0/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("security/1.0/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  /**
   * This is a GET with no body, so the caller's identity comes from the OkHttpClient, for example
   * the basic-auth interceptor that RbacRetrofitFactory adds.
   */
  @GET("security/1.0/authenticate")
  Call<AuthenticationResponse> issueToken();

  @GET("security/1.0/roles")
  Call<List<Role>> getRoles();

  /**
   * The response type is a List rather than String, so the body is parsed as a JSON array by
   * Jackson, not by the plain-text converter.
   */
  @GET("security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  @GET("security/1.0/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  @PUT("security/1.0/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest authorizeRequest);

  /**
   * The Scope body says where the role applies. Retrofit URL-encodes the principal and role name
   * before placing them in the path.
   */
  @POST("security/1.0/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
                                        @Path("roleName") String roleName,
                                        @Body Scope scope);

  @HTTP(method = "DELETE", path = "security/1.0/principals/{principal}/roles/{roleName}", hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
                                    @Path("roleName") String roleName,
                                    @Body Scope scope);

  /**
   * The ResourcesRequest body carries the resource patterns to bind, so one call can bind several
   * resources for the same principal and role.
   */
  @POST("security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(@Path("principal") String principal,
                                          @Path("roleName") String roleName,
                                          @Body ResourcesRequest resourcesRequest);

  /**
   * This is the body-carrying DELETE counterpart of the bindings POST above, and it takes the same
   * ResourcesRequest shape.
   */
  @HTTP(method = "DELETE", path = "security/1.0/principals/{principal}/roles/{roleName}/bindings", hasBody = true)
  Call<Void> removeRoleResourcesForPrinpipal(@Path("principal") String principal,
                                             @Path("roleName") String roleName,
                                             @Body ResourcesRequest resourcesRequest);

  /**
   * The method is POST, so the Scope can be sent as a JSON body; the patterns come back as a list
   * decoded by Jackson.
   */
  @POST("security/1.0/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(@Path("principal") String principal,
                                                           @Path("roleName") String roleName,
                                                           @Body Scope scope);

  @POST("security/1.0/lookup/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal, @Body Scope scope);

  @POST("security/1.0/lookup/principals/{principal}/visibility")
  Call<List<VisibilityResponse>> getVisibilityForPrincipal(@Path("principal") String principal,
                                                           @Body List<VisibilityRequest> requests);

  @POST("security/1.0/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName, @Body Scope scope);

  @POST("security/1.0/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
                                                     @Path("resourceType") String resourceType,
                                                     @Path("resourceName") String resourceName,
                                                     @Body Scope scope);

  /**
   * Jackson builds the two nested maps from the declared generic type, ending in lists of patterns
   * at the second level.
   */
  @POST("security/1.0/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal, @Body Scope scope);

  /**
   * The ClusterType query value goes through Retrofit's default string conversion, which calls
   * toString(). ClusterType does not override it, so the enum name is sent, for example
   * KAFKA_CLUSTER, and not the scope key.
   */
  @GET("security/1.0/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(@Path("principal") String principal,
                                                                   @Query("clusterType") ClusterType clusterType);

  /**
   * The path is the same as the GET above, but this POST takes a full Scope body and returns a
   * single mapping instead of a list.
   */
  @POST("security/1.0/lookup/rolebindings/principal/{principal}")
  Call<ScopeRoleBindingMapping> rolebindingsForFullyQualifiedCluster(@Path("principal") String principal,
                                                                     @Body Scope scope);

  /**
   * The KafkaPrincipal path value is turned into text with its toString() form, for example
   * User:alice.
   */
  @POST("security/1.0/lookup/managed/principal/{principal}/resources")
  Call<ManagedRoleBindings> getManagedResourcesForPrincipal(@Path("principal") KafkaPrincipal principal,
                                                            @Query("resourceType") String resourceType,
                                                            @Body Scope scope);

  @GET("security/1.0/lookup/managed/clusters/principal/{principal}")
  Call<List<Scope>> getManagedClustersForPrincipal(@Path("principal") KafkaPrincipal principal,
                                                   @Query("clusterType") ClusterType clusterType);

  @POST("security/1.0/lookup/managed/clusters/principal/{principal}/access")
  Call<ClusterAccessInfo> getClustersAccessInfoForPrincipal(@Path("principal") KafkaPrincipal principal,
                                                            @Body Scope scope);

  @POST("security/1.0/lookup/principal/{principal}/resourceType/{resourceType}/operation/{operation}")
  Call<OperationGuidelines> getGuidelines(@Path("resourceType") String resourceType,
                                          @Path("principal") String principal,
                                          @Path("operation") String operation,
                                          @Body Scope scope);

  /**
   * This call sends both a Scope body and a type query parameter.
   */
  @POST("security/1.0/lookup/usergroups")
  Call<List<String>> getUserGroupList(@Body Scope scope, @Query("type") String type);

  /**
   * createAcls is overloaded, and the Java argument type chooses the endpoint: a CreateAclRequest
   * posts to acls, and a CreateAclsRequest posts to acls:batch.
   */
  @POST("security/1.0/acls")
  Call<Void> createAcls(@Body CreateAclRequest createAclRequest);

  @POST("security/1.0/acls:batch")
  Call<List<String>> createAcls(@Body CreateAclsRequest createAclsRequest);

  /**
   * The AclBinding list is decoded with the mix-ins that MdsJson registers, since the factory
   * builds Jackson from MdsJson.objectMapper().
   */
  @POST("security/1.0/acls:search")
  Call<List<AclBinding>> describeAcls(@Body AclFilter aclFilter);

  /**
   * deleteAcls is overloaded like createAcls. An AclFilter goes to acls and gets back the removed
   * bindings; a DeleteAclsRequest goes to acls:batch.
   */
  @HTTP(method = "DELETE", path = "security/1.0/acls", hasBody = true)
  Call<List<AclBinding>> deleteAcls(@Body AclFilter aclFilter);

  @HTTP(method = "DELETE", path = "security/1.0/acls:batch", hasBody = true)
  Call<DeleteAclsResult> deleteAcls(@Body DeleteAclsRequest deleteAclsRequest);
}
