package io.confluent.rbacapi.utils;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/** The JSON settings that the MDS and its clients share. */
public final class MdsJson {

  private MdsJson() {
  }

  public static ObjectMapper objectMapper() {
    SimpleModule module = new SimpleModule("mds");
    module.addKeyDeserializer(KafkaPrincipal.class, new KeyDeserializer() {
      @Override
      public Object deserializeKey(String key, DeserializationContext ctxt) {
        return SecurityUtils.parseKafkaPrincipal(key);
      }
    });
    return new ObjectMapper().registerModule(module);
  }
}
