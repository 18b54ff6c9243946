/*
 * Builds the Jackson ObjectMapper that the server and its Retrofit clients share. A module adds
 * key handlers and mix-ins, so Kafka's ACL classes are written and read through their accessor
 * methods and constructors. AclBindingFilter map keys are written as the JSON text of the filter,
 * produced and parsed by a second mapper held in Shared, which this same method builds. Each call
 * to objectMapper() returns a new mapper.
 */
package io.confluent.rbacapi.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The JSON settings that the MDS and its clients share: Kafka principals as map keys, and Kafka's
 * ACL bindings and filters (ACL filters also as map keys, written as their JSON).
 */
public final class MdsJson {

  private MdsJson() {
  }

  public static ObjectMapper objectMapper() {
    SimpleModule module = new SimpleModule("mds");
    // A map key arrives as text, and parseKafkaPrincipal splits Type:Name at the colon. No key
    // serializer is added for KafkaPrincipal, so Jackson falls back to toString(), which gives the
    // same Type:Name form.
    module.addKeyDeserializer(KafkaPrincipal.class, new KeyDeserializer() {
      @Override
      public Object deserializeKey(String key, DeserializationContext ctxt) {
        return SecurityUtils.parseKafkaPrincipal(key);
      }
    });
    module.addKeySerializer(AclBindingFilter.class, new JsonSerializer<AclBindingFilter>() {
      @Override
      public void serialize(AclBindingFilter filter, JsonGenerator gen, SerializerProvider provider)
          throws IOException {
        // A JSON object cannot be a field name, so the filter is serialized to a JSON string and
        // that whole text becomes the key. The serializer cannot reach the mapper being built
        // here, so it uses Shared.MAPPER instead.
        gen.writeFieldName(Shared.MAPPER.writeValueAsString(filter));
      }
    });
    module.addKeyDeserializer(AclBindingFilter.class, new KeyDeserializer() {
      @Override
      public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
        // This reverses the key serializer above by parsing the key text as a full
        // AclBindingFilter JSON object.
        return Shared.MAPPER.readValue(key, AclBindingFilter.class);
      }
    });
    // Mix-ins attach the annotations below to Kafka's classes without changing those classes. The
    // filter classes reuse the pattern and entry mix-ins because their constructors take the same
    // parameters in the same order and their accessors have the same names.
    module.setMixInAnnotation(AclBinding.class, AclBindingMixin.class);
    module.setMixInAnnotation(AclBindingFilter.class, AclBindingFilterMixin.class);
    module.setMixInAnnotation(ResourcePattern.class, ResourcePatternMixin.class);
    module.setMixInAnnotation(ResourcePatternFilter.class, ResourcePatternMixin.class);
    module.setMixInAnnotation(AccessControlEntry.class, AccessControlEntryMixin.class);
    module.setMixInAnnotation(AccessControlEntryFilter.class, AccessControlEntryMixin.class);
    return new ObjectMapper().registerModule(module);
  }

  /** A mapper for the map keys that are written as JSON. */
  private static final class Shared {
    /**
     * This is a holder class: MAPPER is created only when a filter key is first written or read,
     * not while objectMapper() runs. Its own objectMapper() call therefore does not recurse, and
     * filter keys nested inside a filter use the same handlers.
     */
    private static final ObjectMapper MAPPER = objectMapper();
  }

  /**
   * Getter and is-getter auto-detection are off, so only the annotated accessors become JSON
   * fields. Any other getter-style methods on Kafka's classes add nothing to the output.
   */
  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  private abstract static class AclBindingMixin {
    /**
     * Jackson uses this constructor only because its parameter list matches a real AclBinding
     * constructor. The JSON fields pattern and entry are bound to it by name.
     */
    @JsonCreator
    AclBindingMixin(@JsonProperty("pattern") ResourcePattern pattern,
                    @JsonProperty("entry") AccessControlEntry entry) {
    }

    @JsonProperty
    abstract ResourcePattern pattern();

    @JsonProperty
    abstract AccessControlEntry entry();
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  private abstract static class AclBindingFilterMixin {
    @JsonCreator
    AclBindingFilterMixin(@JsonProperty("patternFilter") ResourcePatternFilter patternFilter,
                          @JsonProperty("entryFilter") AccessControlEntryFilter entryFilter) {
    }

    @JsonProperty
    abstract ResourcePatternFilter patternFilter();

    @JsonProperty
    abstract AccessControlEntryFilter entryFilter();
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  private abstract static class ResourcePatternMixin {
    /**
     * Enums are written by name, so a pattern reads as
     * {"resourceType":"TOPIC","name":"orders","patternType":"LITERAL"}.
     */
    @JsonCreator
    ResourcePatternMixin(@JsonProperty("resourceType") ResourceType resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    }

    @JsonProperty
    abstract ResourceType resourceType();

    @JsonProperty
    abstract String name();

    @JsonProperty
    abstract PatternType patternType();
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  private abstract static class AccessControlEntryMixin {
    /**
     * principal is a plain String here, so it is written as text such as User:alice and does not
     * go through the KafkaPrincipal key handling.
     */
    @JsonCreator
    AccessControlEntryMixin(@JsonProperty("principal") String principal,
                            @JsonProperty("host") String host,
                            @JsonProperty("operation") AclOperation operation,
                            @JsonProperty("permissionType") AclPermissionType permissionType) {
    }

    @JsonProperty
    abstract String principal();

    @JsonProperty
    abstract String host();

    @JsonProperty
    abstract AclOperation operation();

    @JsonProperty
    abstract AclPermissionType permissionType();
  }
}
