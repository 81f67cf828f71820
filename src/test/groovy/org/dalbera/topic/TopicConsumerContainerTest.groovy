/*
 * Checks TopicConsumerContainer.instanceKafkaConsumer against a one-broker Kafka cluster that
 * Kafka's test kit starts in-process. Records produced before any consumer exists must still be
 * polled, in the order they were sent. A config lacking either groupId or bootstrapServers must be
 * refused with IllegalArgumentException.
 */
package org.dalbera.topic

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.test.KafkaClusterTestKit
import org.apache.kafka.common.test.TestKitNodes
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

import java.time.Duration

import static org.junit.jupiter.api.Assertions.*

class TopicConsumerContainerTest {

    @Test
    @Timeout(60L)
    void pollsRecordsSentBeforeTheConsumerExisted() {
        // offsets.topic.replication.factor is set to 1 because one broker cannot meet the default
        // of 3, and consumer groups need that internal topic.
        def cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp('offsets.topic.replication.factor', '1').build()
        try {
            cluster.format()
            cluster.startup()
            cluster.waitForReadyBrokers()
            def producer = new KafkaProducer<String, String>(['bootstrap.servers': cluster.bootstrapServers()], new StringSerializer(), new StringSerializer())
            // Each send is awaited with get(), so both records are written, a before b, before the
            // consumer is made.
            ['a', 'b'].each { producer.send(new ProducerRecord<String, String>('orders', it)).get() }
            producer.close()

            // The records predate group 'g1', so the test passes only if the consumer starts from
            // the earliest offset; otherwise the loop below would spin until the timeout.
            def config = new TopicConsumerConfig(bootstrapServers: cluster.bootstrapServers(), groupId: 'g1')
            def consumer = TopicConsumerContainer.instanceKafkaConsumer(config)
            consumer.subscribe(['orders'])
            def values = []
            // Polls in one-second steps until both records are seen; the 60-second @Timeout bounds
            // this loop if they never come.
            while (values.size() < 2) consumer.poll(Duration.ofSeconds(1)).each { values << it.value() }
            consumer.close()
            assertEquals(['a', 'b'], values)
        } finally {
            cluster.close()
        }
    }

    @Test
    void refusesConfigWithoutGroupIdOrBootstrapServers() {
        // Each config lacks just one of the two settings and has the other, so each refusal can
        // only come from the missing one.
        [new TopicConsumerConfig(bootstrapServers: '127.0.0.1:9092'), new TopicConsumerConfig(groupId: 'g1')].each { config ->
            assertThrows(IllegalArgumentException) { TopicConsumerContainer.instanceKafkaConsumer(config) }
        }
    }
}
