/*
 * Holds one message's text, post time and sender as raw strings with plain accessors. Because it
 * is Serializable, it can travel inside a serialized ChatListBeen.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 聊天消息
 */
public class ChatBeen implements Serializable {

    private String message;
    private String posttime;
    private String sender;

    public String getMessage() {
        return message;
    }

    public String getPosttime() {
        return posttime;
    }

    public String getSender() {
        return sender;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
