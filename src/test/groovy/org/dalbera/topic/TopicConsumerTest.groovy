package org.dalbera.topic

import com.aliyun.mns.client.CloudAccount
import com.aliyun.mns.model.Base64TopicMessage
import org.dalbera.topic.stub.MnsStubServer
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class TopicConsumerTest {

    @Test
    void publishedMessageIsReceivedAndDeleted() {
        def stub = new MnsStubServer().start(0)
        def client = new CloudAccount('id', 'key', stub.endpoint).getMNSClient()
        try {
            def consumer = TopicConsumer.initMNSConsumer('orders', 'g1', client)
            client.getTopicRef('orders').publishMessage(new Base64TopicMessage(messageBody: '{"id":7}'))
            def message = consumer.receive()
            assertEquals('{"id":7}', message.messageBody)
            consumer.delete(message.receiptHandle)
            assertTrue(stub.queues['orders-g1'].messages.isEmpty())
        } finally {
            client.close()
            stub.stop()
        }
    }
}
