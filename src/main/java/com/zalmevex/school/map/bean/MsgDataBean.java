/*
 * Holds one post with its author's name and head, address, click count, content, post time,
 * status, topic id and a hasNext string, plus the list of DynamicDetailBean replies under it.
 * Every scalar field is a string with plain accessors, so callers must parse click counts and
 * times themselves.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

public class MsgDataBean implements Serializable {

    private String address;
    private String clicks;
    private String content;
    private String hasNext;
    private String head;
    private String posttime;
    private String status;
    private String topicid;
    private String username;

    public String getAddress() {
        return address;
    }

    public String getClicks() {
        return clicks;
    }

    public String getContent() {
        return content;
    }

    /**
     * Reads the data field declared at the bottom of the class, which Java allows. It returns null
     * until setData is called.
     */
    public List<DynamicDetailBean> getData() {
        return data;
    }

    public String getHasNext() {
        return hasNext;
    }

    public String getHead() {
        return head;
    }

    public String getPosttime() {
        return posttime;
    }

    public String getStatus() {
        return status;
    }

    public String getTopicid() {
        return topicid;
    }

    public String getUsername() {
        return username;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setClicks(String clicks) {
        this.clicks = clicks;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setData(List<DynamicDetailBean> data) {
        this.data = data;
    }

    public void setHasNext(String hasNext) {
        this.hasNext = hasNext;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTopicid(String topicid) {
        this.topicid = topicid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Replies under this post, each one a DynamicDetailBean with an int reply id.
     */
    private List<DynamicDetailBean> data;

}
