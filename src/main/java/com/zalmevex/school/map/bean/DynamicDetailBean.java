/*
 * Holds one reply: its text, the user who wrote it, the user it answers, and a numeric reply id,
 * with accessors only.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 动态详情
 */
public class DynamicDetailBean implements Serializable {

    private String content;
    private String replyeduser;
    private int replyid;
    private String username;

    public String getContent() {
        return content;
    }

    public String getReplyeduser() {
        return replyeduser;
    }

    /**
     * replyid is an int, so an unset id reads 0. MydynamicChild keeps its reply id as a String
     * instead.
     */
    public int getReplyid() {
        return replyid;
    }

    public String getUsername() {
        return username;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setReplyeduser(String replyeduser) {
        this.replyeduser = replyeduser;
    }

    public void setReplyid(int replyid) {
        this.replyid = replyid;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
