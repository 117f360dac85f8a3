/*
 * Holds a nearby course's classroom, course name, semaster, time, lonlat and int floor. It can be
 * passed between components either as a Parcelable or as a Serializable.
 */
package com.zalmevex.school.map.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NearCourseBean implements Parcelable, Serializable{

    private String classroom;
    private String coursename;
    private String semaster;
    private String time;
    private String lonlat;
    private int floor;

    public NearCourseBean() {
    }

    /**
     * Reads in the exact order writeToParcel writes: coursename, classroom, time, lonlat, then
     * floor. Changing one order without the other shifts every value into the wrong field.
     */
    protected NearCourseBean(Parcel in) {
        coursename = in.readString();
        classroom = in.readString();
        time = in.readString();
        lonlat = in.readString();
        floor = in.readInt();
    }

    /**
     * Android calls CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<NearCourseBean> CREATOR = new Creator<NearCourseBean>() {
        @Override
        public NearCourseBean createFromParcel(Parcel in) {
            return new NearCourseBean(in);
        }

        @Override
        public NearCourseBean[] newArray(int size) {
            return new NearCourseBean[size];
        }
    };

    public String getClassroom() {
        return classroom;
    }

    public String getCoursename() {
        return coursename;
    }

    public int getFloor() {
        return floor;
    }

    public String getLonlat() {
        return lonlat;
    }

    public String getSemaster() {
        return semaster;
    }

    public String getTime() {
        return time;
    }

    public void setClassroom(String classroom) {
        this.classroom = classroom;
    }

    public void setCoursename(String coursename) {
        this.coursename = coursename;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setLonlat(String lonlat) {
        this.lonlat = lonlat;
    }

    public void setSemaster(String semaster) {
        this.semaster = semaster;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A parcel has no field names, so this write order is the format the Parcel constructor
     * depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(coursename);
        dest.writeString(classroom);
        dest.writeString(time);
        dest.writeString(lonlat);
        dest.writeInt(floor);
    }
}
