/*
 * Menu node that can form a tree through childMenu and can travel either as Serializable or
 * through an Android Parcel. writeToParcel writes mid, name, appIcon and then the child list. The
 * protected Parcel constructor reads them back in that same order, recursing through CREATOR for
 * each child. CREATOR is what Parcel's typed-list readers and Parcelable consumers use to rebuild
 * instances.
 */
package com.zalmevex.school.thematic.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class MonitorTypeBean implements Parcelable, Serializable {

    private int mid;
    private String name;
    private String appIcon;

    public ArrayList<MonitorTypeBean> childMenu;

    public MonitorTypeBean() {
    }

    /**
     * Reads must match the write order in writeToParcel exactly; any new field has to go at the
     * same position in both methods.
     */
    protected MonitorTypeBean(Parcel in) {
        mid = in.readInt();
        name = in.readString();
        appIcon = in.readString();
        // A null childMenu written by writeTypedList is read back as null, so a leaf node keeps a
        // null list after a round trip.
        childMenu = in.createTypedArrayList(MonitorTypeBean.CREATOR);

    }

    @Override
    public int describeContents() {
        // 0 signals that the parcel contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mid);
        dest.writeString(name);
        dest.writeString(appIcon);
        dest.writeTypedList(childMenu);
    }

    public static final  Creator<MonitorTypeBean> CREATOR = new Creator<MonitorTypeBean>() {
        @Override
        public MonitorTypeBean createFromParcel(Parcel in) {
            return new MonitorTypeBean(in);
        }

        @Override
        public MonitorTypeBean[] newArray(int size) {
            return new MonitorTypeBean[size];
        }
    };

    public String getAppIcon() {
        return this.appIcon;
    }

    public ArrayList<MonitorTypeBean> getChildMenu() {
        return this.childMenu;
    }

    public int getMid() {
        return this.mid;
    }

    public String getName() {
        return this.name;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setChildMenu(ArrayList<MonitorTypeBean> childMenu) {
        this.childMenu = childMenu;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setName(String name) {
        this.name = name;
    }
}
