/*
 * Builds a Kafka consumer with String keys and values from a TopicConsumerConfig, filling in
 * defaults for offset reset, auto-commit, session timeout and deserializers.
 */
package org.dalbera.topic

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.KafkaConsumer

/**
 * 消费者容器.
 * 负责初始化KafkaConsumer
 */
class TopicConsumerContainer {

    static Consumer<String,String> instanceKafkaConsumer(TopicConsumerConfig topicConfig) {

        // Rejects a null or empty config, or any config lacking 'bootstrap.servers' or 'group.id'.
        if (!topicConfig || !topicConfig.containsKey('bootstrap.servers') || !topicConfig.containsKey('group.id')) {
            throw new IllegalArgumentException("initKafkaProducer时bootstrap.servers参数不能为空")
        }
        Properties props = new Properties()
        props.put("auto.offset.reset", "earliest")
        props.put("enable.auto.commit", "true")  // 开启自动提交位移
        props.put("auto.commit.interval.ms", "1000") // 设置自动提交时间间隔
        props.put("session.timeout.ms", "30000") // 故障检测时间设置
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")

        // Copied after the defaults, so any matching key in the config overrides them; for
        // example, 'auto.offset.reset' set to 'latest' replaces 'earliest'.
        props.putAll(topicConfig)

        return new KafkaConsumer<String, String>(props)
    }
}
