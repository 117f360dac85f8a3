/*
 * Carries one list entry of nine string fields between screens as a Parcelable, with plain getters
 * and setters. The parcel constructor and writeToParcel must handle the fields in the same order,
 * id through url, because a Parcel stores values by position, not by name.
 */
package com.zalmevex.school.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post ("dynamic") or a campus activity near a polygon, as the list endpoints return it; passed
 * to the panel's tabs by Parcel.
 */
public class DynamicActivitiesListBean implements Parcelable {

    private String id;
    private String username;
    private String clicks;
    private String posttime;
    private String content;
    private String title;
    private String address;
    private String community;
    private String url;

    /**
     * The no-argument constructor lets a bean be built empty and filled through setters.
     */
    public DynamicActivitiesListBean() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected DynamicActivitiesListBean(Parcel in) {
        // When adding a field, add a read here at the same position as its write in writeToParcel.
        // Otherwise every later field shifts into the wrong slot.
        id = in.readString();
        username = in.readString();
        clicks = in.readString();
        posttime = in.readString();
        content = in.readString();
        title = in.readString();
        address = in.readString();
        community = in.readString();
        url = in.readString();
    }

    /**
     * CREATOR is the public static field the Parcelable mechanism looks up to rebuild single
     * instances and arrays of them.
     */
    public static final Creator<DynamicActivitiesListBean> CREATOR = new Creator<DynamicActivitiesListBean>() {
        @Override
        public DynamicActivitiesListBean createFromParcel(Parcel in) {
            return new DynamicActivitiesListBean(in);
        }

        @Override
        public DynamicActivitiesListBean[] newArray(int size) {
            return new DynamicActivitiesListBean[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getClicks() {
        return clicks;
    }

    public void setClicks(String clicks) {
        this.clicks = clicks;
    }

    public String getPosttime() {
        return posttime;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order of the Parcel constructor. Reordering either side
        // alone corrupts every field after the change.
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(clicks);
        dest.writeString(posttime);
        dest.writeString(content);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeString(community);
        dest.writeString(url);
    }
}
