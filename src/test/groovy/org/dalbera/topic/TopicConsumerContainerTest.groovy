package org.dalbera.topic

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.test.KafkaClusterTestKit
import org.apache.kafka.common.test.TestKitNodes
import org.junit.jupiter.api.Test

import java.time.Duration

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class TopicConsumerContainerTest {

    @Test
    void pollsRecordsSentBeforeTheConsumerExisted() {
        def cluster = new KafkaClusterTestKit.Builder(
                new TestKitNodes.Builder().setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp('offsets.topic.replication.factor', '1').build()
        try {
            cluster.format()
            cluster.startup()
            cluster.waitForReadyBrokers()
            def producer = new KafkaProducer<String, String>([(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG): cluster.bootstrapServers()],
                    new StringSerializer(), new StringSerializer())
            ['a', 'b'].each { producer.send(new ProducerRecord<String, String>('orders', it, it + '-value')).get() }
            producer.close()

            def config = new TopicConsumerConfig()
            config.setBootstrapServers(cluster.bootstrapServers())
            config.setGroupId('g1')
            def consumer = TopicConsumerContainer.instanceKafkaConsumer(config)
            consumer.subscribe(['orders'])
            def values = []
            def deadline = System.currentTimeMillis() + 30000
            while (values.size() < 2 && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofSeconds(1)).each { values << it.value() }
            }
            consumer.close()
            assertEquals(['a-value', 'b-value'], values)
        } finally {
            cluster.close()
        }
    }

    @Test
    void refusesConfigWithoutGroupIdOrBootstrapServers() {
        def noGroup = new TopicConsumerConfig()
        noGroup.setBootstrapServers('127.0.0.1:9092')
        def noServers = new TopicConsumerConfig()
        noServers.setGroupId('g1')
        [noGroup, noServers].each { config ->
            assertThrows(IllegalArgumentException) { TopicConsumerContainer.instanceKafkaConsumer(config) }
        }
    }
}
