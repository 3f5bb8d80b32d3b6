/*
 * Test hosts, not part of the product: starts a real Kafka broker (spring-kafka-test's embedded
 * KRaft broker) with the worker's topics, the Milvus stand-in and the OpenAI stand-in, all on
 * localhost, and runs until stopped.
 */
package stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

public class Hosts {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaKraftBroker(1, 1,
                "jb-document-uploaded", "jb-document-process-success", "jb-document-process-failure")
                .brokerProperty("listeners", "EXTERNAL://localhost:9092,CONTROLLER://localhost:0");
        kafka.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(kafka::destroy));
        System.out.println("Kafka broker listening on " + kafka.getBrokersAsString());

        MilvusStandIn.start(19530);
        System.out.println("Milvus stand-in listening on localhost:19530");

        OpenAiStandIn.start(8089);
        System.out.println("OpenAI stand-in listening on http://localhost:8089");

        Thread.currentThread().join();
    }
}
