/*
 * A received topic message: the headers and the payload that TopicConsumerHandle spreads as the
 * listening method's arguments.
 */
package org.dalbera.topic

class TopicMessage {

    Map headers

    Object[] payload
}
