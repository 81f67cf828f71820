/*
 * Sets up an MNS queue per topic and group, subscribes it to the topic with simplified
 * notifications, then pops and deletes messages from it. initMNSConsumer must run first, because
 * receive and delete use the queue it stores.
 */
package org.dalbera.topic

import com.aliyun.mns.client.CloudQueue
import com.aliyun.mns.client.MNSClient
import com.aliyun.mns.model.Message
import com.aliyun.mns.model.QueueMeta
import com.aliyun.mns.model.SubscriptionMeta

class TopicConsumer {

    private CloudQueue queue

    /**
     * 创建子队列并将其订阅到指定主题
     */
    static TopicConsumer initMNSConsumer(String name, String groupId, MNSClient client) {
        def topicConsumer = new TopicConsumer()

        // For example, name "orders" and groupId "g1" give "orders-g1" as both the queue name and
        // the subscription name.
        def subName = name + "-" + groupId   //子队列名
        def meta = new QueueMeta()
        meta.setQueueName(subName)
        meta.setPollingWaitSeconds(30)
        meta.setVisibilityTimeout(300)
        meta.setMaxMessageSize(65536)
        meta.setMessageRetentionPeriod(1296000)
        meta.setDelayMessages(0)
        meta.setLoggingEnabled(true)
        // The queue must exist before the subscription below points its endpoint at it.
        topicConsumer.queue = client.createQueue(meta)

        def topic = client.getTopicRef(name)
        def subMeta = new SubscriptionMeta()
        subMeta.setSubscriptionName(subName)
        subMeta.setNotifyContentFormat(SubscriptionMeta.NotifyContentFormat.SIMPLIFIED)
        subMeta.setEndpoint(topic.generateQueueEndpoint(subName))
        topic.subscribe(subMeta)

        return topicConsumer
    }

    Message receive(){
        queue.popMessage()
    }

    /**
     * The receipt handle comes from a message returned by receive.
     */
    void delete(String receiptHandle){
        queue.deleteMessage(receiptHandle)
    }
}
