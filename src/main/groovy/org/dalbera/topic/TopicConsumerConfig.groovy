/*
 * Keeps consumer settings as Properties entries under fixed keys such as 'bootstrap.servers' and
 * 'group.id', so TopicConsumerContainer can copy every entry into the Kafka consumer.
 */
package org.dalbera.topic

class TopicConsumerConfig extends Properties {

    private String bootstrapServers
    private String groupId

    void setBootstrapServers(String bootstrapServers){
        put('bootstrap.servers',bootstrapServers)
    }

    void setGroupId(String groupId){
        put('group.id',groupId)
    }

    String getBootstrapServers(){
        get('bootstrap.servers')
    }

    String getGroupId(){
        get('group.id')
    }

    /**
     * Access id, key and endpoint live in the same map, so they are copied along with the rest.
     */
    void setAccessId(String accessId){
        put('accessId',accessId)
    }

    String getAccessId(){
        get('accessId')
    }

    void setAccessKey(String accessKey){
        put('accessKey',accessKey)
    }

    String getAccessKey(){
        get('accessKey')
    }

    void setEndpoint(String accountEndpoint){
        put('endpoint',accountEndpoint)
    }

    String getEndpoint(){
        get('endpoint')
    }
}
