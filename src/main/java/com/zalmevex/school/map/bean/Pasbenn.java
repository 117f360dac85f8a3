/*
 * Serializable holder of one status string and six int values named accept, head, birth, tel,
 * email and classes, each exposed by a plain getter and setter with no validation; the ints
 * default to 0 when never set, and toString prints every field.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class Pasbenn implements Serializable {
    private int accept;
    private int head;
    private int birth;
    private int tel;
    private int email;
    private String status;
    private int classes;

    public int getAccept() {
        return accept;
    }

    public int getBirth() {
        return birth;
    }

    public int getClasses() {
        return classes;
    }

    public int getEmail() {
        return email;
    }

    public int getHead() {
        return head;
    }

    public String getStatus() {
        return status;
    }

    public int getTel() {
        return tel;
    }

    public void setAccept(int accept) {
        this.accept = accept;
    }

    public void setBirth(int birth) {
        this.birth = birth;
    }

    public void setClasses(int classes) {
        this.classes = classes;
    }

    public void setEmail(int email) {
        this.email = email;
    }

    public void setHead(int head) {
        this.head = head;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTel(int tel) {
        this.tel = tel;
    }

    /**
     * Prints status first and then the ints in a fixed order that differs from declaration order;
     * a fresh object prints Pasbenn{status='null', accept=0, head=0, birth=0, tel=0, email=0,
     * classes=0}.
     */
    @Override
    public String toString() {
        return "Pasbenn{" +
                "status='" + status + '\'' +
                ", accept=" + accept +
                ", head=" + head +
                ", birth=" + birth +
                ", tel=" + tel +
                ", email=" + email +
                ", classes=" + classes +
                '}';
    }
}
