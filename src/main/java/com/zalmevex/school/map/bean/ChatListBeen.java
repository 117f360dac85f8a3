/*
 * Wraps one batch of ChatBeen messages together with a status, a message id and a hasnext string,
 * each returned exactly as set. hasnext is a string rather than a boolean, so callers compare its
 * text themselves. The list stays null until setData is called.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 聊天消息列表
 */
public class ChatListBeen implements Serializable {
    public String getHasnext() {
        return hasnext;
    }

    private String hasnext;
    private String status,messageid;

    private List<ChatBeen> data;

    public void setHasnext(String hasnext) {
        this.hasnext = hasnext;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setData(List<ChatBeen> data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public List<ChatBeen> getData() {
        return data;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }
}
