package com.zalmevex.yb.nyxy.modle.bean;

import java.io.Serializable;

/**
 * A module of the home screen: which one it is, its name, its image and whether it shows.
 */
public class PicEntity implements Serializable {

    private String id;
    private String name;
    private String img;
    /**
     * The only field that can change: id, name and img are fixed by the constructor, while show
     * can be toggled later.
     */
    private boolean show;

    /**
     * Leaves every field null and show false.
     */
    public PicEntity() {
    }

    public PicEntity(String id, String name, String img, boolean show) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.show = show;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
