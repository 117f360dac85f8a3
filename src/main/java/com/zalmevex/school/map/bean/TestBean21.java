/*
 * Serializable pair of name and chengji strings, both set through the only constructor and
 * changeable later by setters; toString prints them quoted.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class TestBean21 implements Serializable {
    private String name;
    private String chengji;

    public TestBean21(String name, String chengji) {
        super();
        this.name = name;
        this.chengji = chengji;
    }

    public String getChengji() {
        return chengji;
    }

    public String getName() {
        return name;
    }

    public void setChengji(String chengji) {
        this.chengji = chengji;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null field prints as 'null' inside the quotes, e.g. TestBean21{name='null',
     * chengji='null'}.
     */
    @Override
    public String toString() {
        return "TestBean21{" +
                "name='" + name + '\'' +
                ", chengji='" + chengji + '\'' +
                '}';
    }
}
