/*
 * Serializable record of one teacher's details: thirteen String fields exposed through matching
 * getters and setters that store and return values unchanged.
 */
package com.github.telbelix.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialized form depends on the class shape; changing
 * fields breaks reading data saved with the earlier shape.
 */
public class TeacherBean implements Serializable{

    private String teachername;
    private String teachercode;
    /**
     * age is text; parse it before any arithmetic.
     */
    private String age;
    private String gender;
    private String root;
    private String majors;
    private String degree;
    private String department;
    private String nation;
    private String politically;
    /**
     * resign is held as a String like every other field; no conversion happens here.
     */
    private String resign;
    private String professionaltitle;
    private String photo;

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getPolitically() {
        return politically;
    }

    public void setPolitically(String politically) {
        this.politically = politically;
    }

    public String getResign() {
        return resign;
    }

    public void setResign(String resign) {
        this.resign = resign;
    }

    public String getProfessionaltitle() {
        return professionaltitle;
    }

    public void setProfessionaltitle(String professionaltitle) {
        this.professionaltitle = professionaltitle;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Getters return the stored references directly; a field never set returns null.
     */
    public String getTeachername() {

        return teachername;
    }

    public String getTeachercode() {
        return teachercode;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public String getRoot() {
        return root;
    }

    public String getMajors() {
        return majors;
    }

    public String getDegree() {
        return degree;
    }

    public String getDepartment() {
        return department;
    }

    /**
     * Setters accept any value, null included, with no checks.
     */
    public void setTeachername(String teachername) {
        this.teachername = teachername;
    }

    public void setTeachercode(String teachercode) {
        this.teachercode = teachercode;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public void setMajors(String majors) {
        this.majors = majors;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
