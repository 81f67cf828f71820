package org.dalbera.topic

import com.aliyun.mns.client.CloudAccount
import com.aliyun.mns.model.Base64TopicMessage
import org.dalbera.topic.stub.MnsStubServer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

import java.util.concurrent.LinkedBlockingQueue

import static org.junit.jupiter.api.Assertions.*

class TopicConsumerHandleTest {

    interface OrderService {
        void send(String name, List<Long> ids)

        void cancel(Long id)
    }

    static class BaseOrderService implements OrderService {
        /**
         * A blocking queue, so the test thread can take() calls made on the listener threads.
         */
        def calls = new LinkedBlockingQueue<List>()

        void send(String name, List<Long> ids) { calls << [name, ids] }

        void cancel(Long id) { calls << [id] }
    }

    // The handle gets this subclass, so the methods it listens for come from an interface declared
    // on a superclass.
    static class OrderServiceImpl extends BaseOrderService {}

    @Test
    @Timeout(30L)
    void messagesReachTheMethodsWithConvertedArgumentsAndBadOnesAreDeleted() {
        def stub = new MnsStubServer().start(0)
        def client = new CloudAccount('id', 'key', stub.endpoint).getMNSClient()
        try {
            def service = new OrderServiceImpl()
            new TopicConsumerHandle(new TopicConsumerConfig(accessId: 'id', accessKey: 'key', endpoint: stub.endpoint, groupId: 'g1')).registConsumer(service)
            // For example, this gives org-dalbera-topic-TopicConsumerHandleTest$OrderService- for
            // this nested interface, and the method name is appended to it.
            String topic = OrderService.name.replace('.', '-') + '-'
            // the listeners subscribe their queues on their own threads
            while (stub.subscriptions.size() < 2) Thread.sleep(50)
            // The body that is not JSON goes to send's queue ahead of the good one; the assertions
            // below need it to be dropped without reaching send.
            ['not json', '{"headers":{"k":"v"},"payload":["x",[1,2]]}'].each {
                client.getTopicRef(topic + 'send').publishMessage(new Base64TopicMessage(messageBody: it))
            }
            client.getTopicRef(topic + 'cancel').publishMessage(new Base64TopicMessage(messageBody: '{"headers":{},"payload":[9]}'))

            // take() blocks until each call arrives; comparing as sets ignores which listener ran
            // first.
            def calls = [service.calls.take(), service.calls.take()]
            assertEquals([['x', [1L, 2L]], [9L]] as Set, calls as Set)
            // Jackson reads 1 and 2 as Integer, so this checks that they were converted to match
            // the List<Long> parameter.
            assertEquals([Long, Long], calls.find { it.size() == 2 }[1]*.class)
            // the body that is not JSON was deleted as well
            while (!stub.queues[topic + 'send-g1'].messages.isEmpty()) Thread.sleep(50)
        } finally {
            client.close()
            stub.stop()
        }
    }

    @Test
    void configWithoutARequiredSettingIsRefused() {
        // Each pass blanks one setting with an empty string through its generated setter and keeps
        // the other three valid.
        ['accessId', 'accessKey', 'endpoint', 'groupId'].each { key ->
            def config = new TopicConsumerConfig(accessId: 'id', accessKey: 'key', endpoint: 'http://127.0.0.1:1', groupId: 'g1')
            config."set${key.capitalize()}"('')
            assertThrows(IllegalArgumentException) { new TopicConsumerHandle(config) }
        }
    }
}
