/*
 * Place record that can be both serialized and parcelled, holding an id, a name, description text,
 * an address name, a location array and a phone. Parcel reading and writing follow the same field
 * order. equals compares id, name and the contents of location. hashCode uses only name and
 * location, which stays consistent because equal beans share both.
 */
package com.zalmevex.school.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A search result or history entry: a place with its name, what it is, where it is ({lon, lat}) and a phone.
 */
public class SearchBean implements Serializable, Parcelable {

    private String id;
    private String name;
    private String content;
    private String addressName;
    /**
     * Compared by content in equals, so two separate arrays with the same numbers count as the
     * same place.
     */
    private double[] location;
    private String phone;

    public SearchBean() {
    }

    protected SearchBean(Parcel in) {
        // Reads must follow writeToParcel's order exactly: id, name, content, addressName,
        // location, phone.
        id = in.readString();
        name = in.readString();
        content = in.readString();
        addressName = in.readString();
        location = in.createDoubleArray();
        phone = in.readString();
    }

    public static final Creator<SearchBean> CREATOR = new Creator<SearchBean>() {
        @Override
        public SearchBean createFromParcel(Parcel in) {
            return new SearchBean(in);
        }

        @Override
        public SearchBean[] newArray(int size) {
            return new SearchBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(content);
        dest.writeString(addressName);
        dest.writeDoubleArray(location);
        dest.writeString(phone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public double[] getLocation() {
        return location;
    }

    public void setLocation(double[] location) {
        this.location = location;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** The same place: same id, name and location. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchBean)) {
            return false;
        }
        SearchBean other = (SearchBean) o;
        // Arrays.equals is true for two null arrays and false when only one is null. Content,
        // addressName and phone do not affect equality.
        return eq(id, other.id) && eq(name, other.name) && Arrays.equals(location, other.location);
    }

    /**
     * Null-aware equality: two nulls match, and one null does not.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // For example, a null name and a null location give 31 * 0 + 0 = 0.
        return 31 * (name == null ? 0 : name.hashCode()) + Arrays.hashCode(location);
    }
}
