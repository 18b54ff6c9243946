// Stand-in for Kafka's broker configuration (not usable here: the Apache Kafka broker jar holds
// its own kafka.server.KafkaServer, without metadataServer()): kafka.server.KafkaConfig, the names
// of the broker configs.
package kafka.server;

/** The names of the broker configs that the tests and the stand-in broker use. */
public final class KafkaConfig {

  private KafkaConfig() {
  }

  public static String ZkConnectProp() {
    return "zookeeper.connect";
  }

  public static String BrokerIdProp() {
    return "broker.id";
  }

  public static String ListenersProp() {
    return "listeners";
  }

  public static String ListenerSecurityProtocolMapProp() {
    return "listener.security.protocol.map";
  }

  public static String AuthorizerClassNameProp() {
    return "authorizer.class.name";
  }
}
