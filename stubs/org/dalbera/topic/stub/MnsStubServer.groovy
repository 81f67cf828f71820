/*
 * Stand-in for the Aliyun MNS service, which cannot be had here; it is not the real service.
 * A small in-memory server on the JDK's com.sun.net.httpserver that speaks the SDK's REST/XML for
 * CreateQueue, Subscribe, PublishMessage, ReceiveMessage and DeleteMessage. It checks no signature.
 */
package org.dalbera.topic.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element

import javax.xml.parsers.DocumentBuilderFactory
import java.util.concurrent.Executors

class MnsStubServer {

    static final String NS = 'http://mns.aliyuncs.com/doc/v1'

    /** Queues by name, and per topic its subscriptions' queue names; guarded by this. */
    final Map<String, Map> queues = [:]
    final Map<String, Map<String, String>> subscriptions = [:]
    private HttpServer server

    static void main(String[] args) {
        println "MNS stand-in listening on ${new MnsStubServer().start(Integer.getInteger('mns.port', 8080)).endpoint}"
    }

    MnsStubServer start(int port) {
        server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext('/') { handle(it) }
        server.start()
        this
    }

    String getEndpoint() { "http://127.0.0.1:${server.address.port}" }

    void stop() {
        server.stop(0)
        server.executor.shutdownNow()
    }

    private handle(HttpExchange ex) {
        try {
            List<String> path = ex.requestURI.path.split('/').findAll()
            Map query = (ex.requestURI.query ?: '').split('&').collectEntries { (it.split('=', 2) + '')[0..1] }
            Map fields = fields(ex.requestBody.readAllBytes())
            String name = path[1]
            if (ex.requestMethod == 'PUT') ex.responseHeaders.add('Location', endpoint + ex.requestURI.path)
            switch (ex.requestMethod + ' ' + path.withIndex().collect { p, i -> i % 2 ? '*' : p }.join('/')) {
                case 'PUT queues/*':
                    Map queue = [wait: (fields.PollingWaitSeconds ?: 0) as int, visibility: (fields.VisibilityTimeout ?: 30) as int, messages: []]
                    boolean created
                    synchronized (this) { created = queues.putIfAbsent(name, queue) == null }
                    return reply(ex, created ? 201 : 204, null)
                // The topic is never checked and no FilterTag is kept, so subscribing to any name
                // succeeds here and then gets every message. MNS refuses a topic that does not
                // exist and delivers only to subscriptions whose FilterTag matches.
                case 'PUT topics/*/subscriptions/*':
                    // the Endpoint is acs:mns:{region}:{account}:queues/{queue}
                    synchronized (this) { subscriptions.computeIfAbsent(name) { [:] }[path[3]] = fields.Endpoint.tokenize('/').last() }
                    return reply(ex, 201, null)
                // A topic name that was never created is accepted here with 201 and the message is
                // dropped, whereas MNS answers TopicNotExist.
                case 'POST topics/*/messages':
                    Map sent = [MessageId: UUID.randomUUID().toString().replace('-', '').toUpperCase(), MessageBodyMD5: fields.MessageBody.md5().toUpperCase()]
                    synchronized (this) {
                        subscriptions[name]?.values()?.each {
                            queues[it]?.messages?.add([MessageId: sent.MessageId, ReceiptHandle: null, MessageBody: fields.MessageBody,
                                    MessageBodyMD5: sent.MessageBodyMD5, EnqueueTime: System.currentTimeMillis(), FirstDequeueTime: 0L,
                                    NextVisibleTime: 0L, DequeueCount: 0, Priority: 8])
                        }
                        notifyAll()
                    }
                    return reply(ex, 201, render('Message', sent))
                case 'GET queues/*/messages':
                    Map message = pop(name, query.waitseconds)
                    return message ? reply(ex, 200, render('Message', message)) : error(ex, queues[name] ? 'MessageNotExist' : 'QueueNotExist')
                case 'DELETE queues/*/messages':
                    boolean removed
                    synchronized (this) { removed = queues[name]?.messages?.removeIf { it.ReceiptHandle && it.ReceiptHandle == query.ReceiptHandle } }
                    return removed ? reply(ex, 204, null) : error(ex, queues[name] ? 'ReceiptHandleError' : 'QueueNotExist')
                default:
                    error(ex, 'InvalidArgument')
            }
        } finally {
            ex.close()
        }
    }

    /** The oldest visible message, hidden for the VisibilityTimeout; waits up to waitSeconds or PollingWaitSeconds. */
    private synchronized Map pop(String name, String waitSeconds) {
        Map queue = queues[name]
        if (!queue) {
            return null
        }
        long now = System.currentTimeMillis()
        long deadline = now + 1000L * (waitSeconds != null ? waitSeconds as int : queue.wait)
        Map message
        while (!(message = queue.messages.find { it.NextVisibleTime <= now }) && now < deadline) {
            wait(([deadline] + queue.messages*.NextVisibleTime.findAll { it > now }).min() - now)
            now = System.currentTimeMillis()
        }
        if (!message) {
            return null
        }
        message.putAll(ReceiptHandle: UUID.randomUUID().toString(), DequeueCount: message.DequeueCount + 1,
                FirstDequeueTime: message.FirstDequeueTime ?: now, NextVisibleTime: now + 1000L * queue.visibility)
        new LinkedHashMap(message)
    }

    private static Map<String, String> fields(byte[] xml) {
        if (!xml) {
            return [:]
        }
        def nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).documentElement.childNodes
        (0..<nodes.length).collect { nodes.item(it) }.findAll { it instanceof Element }.collectEntries { [it.tagName, it.textContent] }
    }

    private static String render(String root, Map values) {
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root xmlns=\"$NS\">" +
                values.collect { k, v -> "<$k>${"$v".replace('&', '&amp;').replace('<', '&lt;')}</$k>" }.join() + "</$root>"
    }

    /**
     * Every error here is a 404 carrying only Code and Message; MNS also sends RequestId and
     * HostId and uses other statuses for some codes.
     */
    private static void error(HttpExchange ex, String code) {
        reply(ex, 404, render('Error', [Code: code, Message: code]))
    }

    private static void reply(HttpExchange ex, int status, String xml) {
        byte[] bytes = xml?.getBytes('UTF-8') ?: new byte[0]
        ex.responseHeaders.add('Content-Type', 'text/xml;charset=utf-8')
        ex.sendResponseHeaders(status, bytes.length ?: -1)
        ex.responseBody.write(bytes)
    }
}
