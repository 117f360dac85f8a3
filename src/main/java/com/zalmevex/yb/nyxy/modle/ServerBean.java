package com.zalmevex.yb.nyxy.modle;

import java.io.Serializable;

/**
 * A server answer: its status ("true" when it worked) and its data.
 */
public class ServerBean<T> implements Serializable {

    /**
     * This is a string, not a boolean, so checks compare it with "true" as text.
     */
    private String status;
    private T data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
