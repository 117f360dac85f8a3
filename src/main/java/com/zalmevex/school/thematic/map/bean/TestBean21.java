/*
 * Serializable pair of name and chengji strings, set through the constructor or the setters.
 * toString renders both values quoted; for example, name A and chengji 90 give
 * TestBean21{name='A', chengji='90'}.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;

public class TestBean21 implements Serializable{
    private String name;
    private String chengji;

    public TestBean21(String name, String chengji) {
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

    @Override
    public String toString() {
        // A null field prints as 'null' inside the quotes.
        return "TestBean21{" +
                "name='" + name + '\'' +
                ", chengji='" + chengji + '\'' +
                '}';
    }
}
