/*
 * Holds one entry that joins a topic, by id and content, with a reply, by id, content and time,
 * plus a user name, head and orderid. Every field is a String with plain accessors. replyid is
 * text here although DynamicDetailBean stores its reply id as an int, so matching the two needs a
 * conversion.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class MydynamicChild implements Serializable{

    private String head;
    private String orderid;
    private String replycontent;
    private String replyid;
    private String replytime;
    private String topiccontent;
    private String topicid;
    private String username;

    public String getHead() {
        return head;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getReplycontent() {
        return replycontent;
    }

    public String getReplyid() {
        return replyid;
    }

    public String getReplytime() {
        return replytime;
    }

    public String getTopiccontent() {
        return topiccontent;
    }

    public String getTopicid() {
        return topicid;
    }

    public String getUsername() {
        return username;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setReplycontent(String replycontent) {
        this.replycontent = replycontent;
    }

    public void setReplyid(String replyid) {
        this.replyid = replyid;
    }

    public void setReplytime(String replytime) {
        this.replytime = replytime;
    }

    public void setTopiccontent(String topiccontent) {
        this.topiccontent = topiccontent;
    }

    public void setTopicid(String topicid) {
        this.topicid = topicid;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
