package io.confluent.security.auth.client.acl;

import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.acl.AclBinding;

/**
 * Creates, describes and deletes ACLs through the MDS: see {@link RestClient} for its settings,
 * whose ssl.* ones carry the prefix confluent.metadata. here. Configuring it checks that the MDS
 * answers and takes the credentials.
 */
public class MdsAclClient implements Configurable, Closeable {

  private RestClient restClient;

  @Override
  public void configure(Map<String, ?> configs) {
    restClient = RestClient.connect(configs, RestClient.METADATA_PREFIX);
  }

  public void createAcls(CreateAclsRequest request) {
    restClient.execute(restClient.api().createAcls(request));
  }

  public Collection<AclBinding> describeAcls(AclFilter filter) {
    return restClient.execute(restClient.api().describeAcls(filter));
  }

  public DeleteAclsResult deleteAcls(DeleteAclsRequest request) {
    return restClient.execute(restClient.api().deleteAcls(request));
  }

  @Override
  public void close() {
    if (restClient != null) {
      restClient.close();
    }
  }
}
