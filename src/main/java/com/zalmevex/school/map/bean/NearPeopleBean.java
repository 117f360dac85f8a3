/*
 * Holds a nearby user's id, name and int gender. It can be passed either as a Parcelable or as a
 * Serializable.
 */
package com.zalmevex.school.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NearPeopleBean implements Parcelable, Serializable{

    private String userid;
    private String username;
    private int gender;

    public NearPeopleBean() {
    }

    /**
     * Reads userid, username, then gender, the same order writeToParcel uses. Swapping either side
     * puts values in the wrong fields.
     */
    protected NearPeopleBean(Parcel in) {
        userid = in.readString();
        username = in.readString();
        gender = in.readInt();
    }

    /**
     * Android calls CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<NearPeopleBean> CREATOR = new Creator<NearPeopleBean>() {
        @Override
        public NearPeopleBean createFromParcel(Parcel in) {
            return new NearPeopleBean(in);
        }

        @Override
        public NearPeopleBean[] newArray(int size) {
            return new NearPeopleBean[size];
        }
    };

    public int getGender() {
        return gender;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * gender travels as an int through writeInt, and the strings go first, so this sequence
     * defines the parcel layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userid);
        dest.writeString(username);
        dest.writeInt(gender);
    }
}
