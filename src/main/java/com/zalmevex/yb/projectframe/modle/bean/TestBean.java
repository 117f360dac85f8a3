/*
 * A serializable name and integer id pair with getters and setters, so it can be passed between
 * components as a plain value.
 */
package com.zalmevex.yb.projectframe.modle.bean;

import java.io.Serializable;

public class TestBean implements Serializable {
    private String name;
    private int Id;

    public TestBean(String name, int Id) {
        this.name = name;
        this.Id = Id;
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Renders as e.g. TestBean{name='a', Id=3}, with the name in single quotes.
        return "TestBean{" +
                "name='" + name + '\'' +
                ", Id=" + Id +
                '}';
    }
}
