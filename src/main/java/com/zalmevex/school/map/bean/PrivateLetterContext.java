/*
 * Serializable thread summary for the private-letter list: the other user, the latest message and
 * its time, and how many messages are unread.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 私信列表的一项: 对方(userid, username), 最后一条消息及其时间, 未读条数
 */
public class PrivateLetterContext implements Serializable {
    private String userid;
    private String username;
    private String message;
    private String posttime;
    /**
     * ListViewAdapter shows the badge only when this is above 0, and sets it to 0 when the badge
     * is dragged off.
     */
    private int unread;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPosttime() {
        return posttime;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
