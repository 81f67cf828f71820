/*
 * Creates the Jackson ObjectMapper that TopicConsumerHandle reads message bodies with.
 */
package org.dalbera.topic

import com.fasterxml.jackson.databind.ObjectMapper

class ObjectMapperFactory {

    static ObjectMapper createObjectMapper() {
        new ObjectMapper()
    }
}
