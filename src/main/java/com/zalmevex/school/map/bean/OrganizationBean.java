/*
 * Carries one organization's details, a set of strings plus a list of Image entries, and can
 * travel both through Java serialization and through an Android Parcel. The Parcel path is
 * symmetric: writeToParcel writes eleven strings and then the image list, and the protected Parcel
 * constructor reads them back in that same order, with CREATOR handing the Parcel to that
 * constructor. A field added to one side must be added to the other at the same position, or every
 * later value is read into the wrong field.
 */
package com.zalmevex.school.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrganizationBean implements Parcelable ,Serializable{
    private String status;
    private String organizationid;
    private String gid;
    private String to2dPolygonid;
    private String name;
    private String website;
    private String telephone;
    private String address;
    private String swfpath;
    private List<Image> images;
    private String content;
    private String coordinate;

    public OrganizationBean() {
    }

    /**
     * Rebuilds an instance field by field; the read order mirrors writeToParcel exactly, since a
     * Parcel stores values without names and only their position tells them apart.
     */
    protected OrganizationBean(Parcel in) {
        status = in.readString();
        organizationid = in.readString();
        gid = in.readString();
        to2dPolygonid = in.readString();
        name = in.readString();
        website = in.readString();
        telephone = in.readString();
        address = in.readString();
        swfpath = in.readString();
        content = in.readString();
        coordinate = in.readString();
        // A fresh list is made before readList fills it, so a parcel-built object never has a null
        // images list, whereas one built with the no-argument constructor keeps images null until
        // setImages is called.
        images = new ArrayList<>();
        in.readList(images ,Image.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract to recreate instances and typed arrays; newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<OrganizationBean> CREATOR = new Creator<OrganizationBean>() {
        @Override
        public OrganizationBean createFromParcel(Parcel in) {
            return new OrganizationBean(in);
        }

        @Override
        public OrganizationBean[] newArray(int size) {
            return new OrganizationBean[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public String getGid() {
        return gid;
    }

    public String getOrganizationid() {
        return organizationid;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getSwfpath() {
        return swfpath;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getTo2dPolygonid() {
        return to2dPolygonid;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationid(String organizationid) {
        this.organizationid = organizationid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSwfpath(String swfpath) {
        this.swfpath = swfpath;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setTo2dPolygonid(String to2dPolygonid) {
        this.to2dPolygonid = to2dPolygonid;
    }

    /**
     * Zero tells Android the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(organizationid);
        dest.writeString(gid);
        dest.writeString(to2dPolygonid);
        dest.writeString(name);
        dest.writeString(website);
        dest.writeString(telephone);
        dest.writeString(address);
        dest.writeString(swfpath);
        dest.writeString(content);
        dest.writeString(coordinate);
        // The image list goes last, matching the final read in the Parcel constructor; its
        // elements are written by Parcel.writeList, so each must be a type writeList can handle.
        dest.writeList(images);
    }
}
