/*
 * Holds only the status string of the reply to a sent private message.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 发送私信的结果
 */
public class Entity implements Serializable {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
