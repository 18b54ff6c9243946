package integration.rbacapi.kafka;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/** Helpers for tests of Kafka clients that log in with MDS tokens. */
public abstract class MdsKafkaTokenIntegrationTest {

  /** Produces one record to the topic with the client properties, and waits until it is written. */
  public static void verifyProduce(Properties clientProps, String topic) throws Exception {
    // The producer is closed on exit; get blocks so a failed send or login surfaces here, or times
    // out after 30 seconds.
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(clientProps)) {
      producer.send(new ProducerRecord<>(topic, "key", "value")).get(30, TimeUnit.SECONDS);
    }
  }
}
