/*
 * Subscribes an object's interface methods to Aliyun MNS topic queues and dispatches each received
 * message to the matching method. registConsumer takes the first interface of the object's
 * superclass and starts one thread per declared method. Each thread runs asynclisten's endless
 * receive loop. getResult turns each message's JSON into a TopicMessage whose payload lines up
 * with the method's parameters, and onSubmitAsync invokes the method on another thread before the
 * message is deleted. The isPollSucceed flag is shared by all listener threads and only gates a
 * one-time log line.
 */
package org.dalbera.topic

import com.aliyun.mns.client.CloudAccount
import com.aliyun.mns.client.MNSClient
import com.aliyun.mns.model.Message
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import groovy.transform.PackageScope

import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.CompletableFuture

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class TopicConsumerHandle {
    private static final Logger logger = LoggerFactory.getLogger(TopicConsumerHandle)
    private TopicConsumerConfig topicConsumerConfig
    private boolean isPollSucceed


    public TopicConsumerHandle(TopicConsumerConfig config) {
        // Groovy truth rejects empty strings as well as nulls, so all four settings must be
        // non-blank.
        if (!config || !config.getAccessId() || !config.getAccessKey() || !config.getEndpoint() || !config.getGroupId()) {
            throw new IllegalArgumentException("topicProducerConfig中accessId/accessKey/endPoint/groupId是必填项")
        }
        topicConsumerConfig = config
    }

    public void registConsumer(final Object obj) {

        logger.debug("---------------类所继承的接口------------------------")
        // The interface comes from the superclass, not from obj's own class; if that superclass
        // implements no interface, index 0 throws.
        final Class pInterface = obj.getClass().getSuperclass().getInterfaces()[0]
        final String pInterfacePath = pInterface.getName()


        logger.debug("---------------接口里面全部的方法------------------------")
        Method[] methods = pInterface.getDeclaredMethods()
        for (Method method : methods) {
            logger.debug("-------" + "-要监听的方法${method.getName()}--------------")
            // each listener thread keeps its own method, not the loop variable
            final Method finalMethod = method
            // Each thread loops forever in asynclisten, so this method returns right after
            // starting one thread per declared method.
            new Thread({
                try {
                    asynclisten(pInterfacePath, finalMethod, obj)
                } catch (Exception e) {
                    logger.error(e.getMessage(), e)
                }
            }).start()
        }

    }

    @PackageScope
    final void asynclisten(final String pInterfacePath, final Method method, final Object obj) {
        CloudAccount mnsAccount = new CloudAccount(topicConsumerConfig.getAccessId(), topicConsumerConfig.getAccessKey(), topicConsumerConfig.getEndpoint())
        MNSClient mnsClient = mnsAccount.getMNSClient()

        // The queue name is the interface path with dots turned into dashes plus the method name,
        // e.g. a.b.Svc and send give "a-b-Svc-send".
        TopicConsumer consumer = TopicConsumer.initMNSConsumer(pInterfacePath.replaceAll("\\.", "-") + "-" + method.getName(), topicConsumerConfig.getGroupId(), mnsClient)

        while (true) {

            if (!mnsClient.isOpen()) {
                // the account hands back its cached client even once closed, so a fresh account
                // gives the new client, and the consumer is rebuilt on it
                mnsAccount = new CloudAccount(topicConsumerConfig.getAccessId(), topicConsumerConfig.getAccessKey(), topicConsumerConfig.getEndpoint())
                mnsClient = mnsAccount.getMNSClient()
                consumer = TopicConsumer.initMNSConsumer(pInterfacePath.replaceAll("\\.", "-") + "-" + method.getName(), topicConsumerConfig.getGroupId(), mnsClient)
            }
            // A null result means nothing arrived this round, and the loop simply polls again.
            Message popMsg = consumer.receive()
            if (popMsg != null) {
                try {
                    logger.info("Start handle intime message")
                    TopicMessage topicMessage = getResult(method, popMsg.getMessageBody())
                    onSubmitAsync(obj, topicMessage, method).exceptionally {
                        logger.error("Intime message handling exception", it)
                        return null
                    }
                } catch (Exception e) {
                    logger.error("Intime message handling exception", e)
                }
                if (!isPollSucceed) {
                    logger.info("poll succeed or stop")
                    isPollSucceed = true
                }
                // Deletion follows the asynchronous hand-off, so the message is removed even when
                // parsing or the invocation fails; such failures are only logged.
                consumer.delete(popMsg.getReceiptHandle())
            }
        }
    }

    private CompletableFuture<Void> onSubmitAsync(Object obj, TopicMessage topicMessage, Method method) {
        // The payload array is spread as the method's arguments; a null topicMessage passes null
        // as the argument array.
        return CompletableFuture.runAsync({ method.invoke(obj, topicMessage?.getPayload() as Object[]) })
    }

    private TopicMessage getResult(final Method method, final String messageBody) throws Throwable {
        ObjectMapper objectMapper = ObjectMapperFactory.createObjectMapper()
        JsonNode node = objectMapper.readTree(messageBody)
        TopicMessage topicMessage = new TopicMessage()
        topicMessage.setHeaders(objectMapper.treeToValue(node.get("headers"), Map.class))
        List payload = []
        Type[] genericParameterTypes = method.getGenericParameterTypes()
        if (genericParameterTypes != null) {
            // Parameter i is read from payload[i] and converted to that parameter's generic type,
            // e.g. (String, List<Long>) with payload ["x",[1,2]] gives "x" and [1L, 2L].
            genericParameterTypes.eachWithIndex { Type type, Integer index ->
                JavaType javaType = objectMapper.getTypeFactory().constructType(type)
                payload.add(objectMapper.convertValue(node.get("payload").get(index), javaType))
            }
        }
        topicMessage.setPayload(payload.toArray())
        return topicMessage
    }


}
