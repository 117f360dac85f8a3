/*
 * Serializable holder of three strings, status, dynamic and message, each read and written through
 * its own getter and setter with no checks, so any field stays null until it is set.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 用户动态
 */
public class NumberDynamics implements Serializable{


    private String status;
    private String dynamic;
    private String message;

    public String getDynamic() {
        return dynamic;
    }

    public void setDynamic(String dynamic) {
        this.dynamic = dynamic;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
