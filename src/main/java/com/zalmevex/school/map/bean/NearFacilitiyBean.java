/*
 * Holds a nearby facility's point name, icon, lonlat and int floor. It can be passed either as a
 * Parcelable or as a Serializable.
 */
package com.zalmevex.school.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NearFacilitiyBean implements Parcelable, Serializable{

    private String pointname;
    private String icon;
    private String lonlat;
    private int floor;

    public NearFacilitiyBean() {
    }

    /**
     * The order must mirror writeToParcel: pointname, icon, lonlat, floor. floor is read with
     * readInt to match its writeInt.
     */
    protected NearFacilitiyBean(Parcel in) {
        pointname = in.readString();
        icon = in.readString();
        lonlat = in.readString();
        floor = in.readInt();
    }

    /**
     * Android calls CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<NearFacilitiyBean> CREATOR = new Creator<NearFacilitiyBean>() {
        @Override
        public NearFacilitiyBean createFromParcel(Parcel in) {
            return new NearFacilitiyBean(in);
        }

        @Override
        public NearFacilitiyBean[] newArray(int size) {
            return new NearFacilitiyBean[size];
        }
    };

    public int getFloor() {
        return floor;
    }

    public String getIcon() {
        return icon;
    }

    public String getLonlat() {
        return lonlat;
    }

    public String getPointname() {
        return pointname;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLonlat(String lonlat) {
        this.lonlat = lonlat;
    }

    public void setPointname(String pointname) {
        this.pointname = pointname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pointname);
        dest.writeString(icon);
        dest.writeString(lonlat);
        dest.writeInt(floor);
    }

    /**
     * Returns only the point name, so a bean without a name returns null here, and string
     * concatenation shows it as null.
     */
    @Override
    public String toString() {
        return pointname;
    }
}
