/*
 * The README's example, a caller's part for the three jobs. Settings: -Dmns.endpoint (default
 * http://127.0.0.1:8080, the MNS stand-in); -Dkafka.bootstrap and -Dkafka.topic (default 'orders').
 */
package org.dalbera.topic.example

import com.aliyun.mns.client.CloudAccount
import com.aliyun.mns.model.Base64TopicMessage
import org.dalbera.topic.TopicConsumer
import org.dalbera.topic.TopicConsumerConfig
import org.dalbera.topic.TopicConsumerContainer
import org.dalbera.topic.TopicConsumerHandle

import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface OrderService {
    void send(String name, List<Long> ids)

    void cancel(Long id)
}

class BaseOrderService implements OrderService {
    CountDownLatch calls = new CountDownLatch(2)

    void send(String name, List<Long> ids) {
        println "send($name, $ids), ids of ${ids*.class.simpleName}"
        calls.countDown()
    }

    void cancel(Long id) {
        println "cancel($id), a ${id.class.simpleName}"
        calls.countDown()
    }
}

class OrderServiceImpl extends BaseOrderService {}

// a group per run: a poll left open by an earlier run could take this run's messages
def config = new TopicConsumerConfig(accessId: 'id', accessKey: 'key', groupId: "example${System.currentTimeMillis()}",
        endpoint: System.getProperty('mns.endpoint', 'http://127.0.0.1:8080'))
def service = new OrderServiceImpl()
new TopicConsumerHandle(config).registConsumer(service)

def client = new CloudAccount(config.accessId, config.accessKey, config.endpoint).getMNSClient()
[send: '{"headers":{"from":"example"},"payload":["books",[1,2]]}', cancel: '{"headers":{},"payload":[7]}'].each { method, body ->
    String topic = OrderService.name.replace('.', '-') + '-' + method
    // subscribe the queue before publishing, so that the message is not lost
    TopicConsumer.initMNSConsumer(topic, config.groupId, client)
    client.getTopicRef(topic).publishMessage(new Base64TopicMessage(messageBody: body))
    println "published to $topic: $body"
}
println service.calls.await(15, TimeUnit.SECONDS) ? 'both calls arrived' : 'a call is missing after 15 s'
client.close()

if (System.getProperty('kafka.bootstrap')) {
    config.bootstrapServers = System.getProperty('kafka.bootstrap')
    def kafka = TopicConsumerContainer.instanceKafkaConsumer(config)
    kafka.subscribe([System.getProperty('kafka.topic', 'orders')])
    kafka.poll(Duration.ofSeconds(5)).each { println "kafka record ${it.key()} = ${it.value()}" }
    kafka.close()
}
System.exit(0)
