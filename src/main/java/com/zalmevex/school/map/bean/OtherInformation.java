/*
 * Serializable reply describing another user: a status string, the avatar address and a list of
 * profile lines.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 对方用户信息: head 头像的完整地址, data 对方公开的资料(每项一行)
 */
public class OtherInformation implements Serializable {
    /**
     * Status is text, not a boolean, so any check compares strings.
     */
    private String status;
    private String head;
    private List<String> data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
