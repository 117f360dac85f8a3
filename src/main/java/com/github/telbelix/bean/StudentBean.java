/*
 * Serializable record of one student's details, every field a String, read and written only
 * through plain getters and setters with no checks.
 */
package com.github.telbelix.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding or removing a
 * field makes earlier serialized copies unreadable.
 */
public class StudentBean implements Serializable{
    private String studentname;
    private String classname;
    private String studentno;
    private String gender;
    private String grade;
    private String root;
    /**
     * age is a String like the rest, so arithmetic needs Integer.parseInt, which throws
     * NumberFormatException on non-numeric text.
     */
    private String age;
    private String acadamey;
    private String major;
    private String photo;
    private String semaster;
    private String edulevel;
    private String fdydh;

    /**
     * Getter and setter names keep the field spellings as they stand, which is what bean-based
     * JSON tools match keys against.
     */
    public String getAcadamey() {
        return acadamey;
    }

    public void setAcadamey(String acadamey) {
        this.acadamey = acadamey;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getFdydh() {
        return fdydh;
    }

    public void setFdydh(String fdydh) {
        this.fdydh = fdydh;
    }

    public String getEdulevel() {
        return edulevel;
    }

    public void setEdulevel(String edulevel) {
        this.edulevel = edulevel;
    }

    public String getSemaster() {
        return semaster;
    }

    public void setSemaster(String semaster) {
        this.semaster = semaster;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Setters store the given value as is, null included.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMajorlast() {
        return majorlast;
    }

    public void setMajorlast(String majorlast) {
        this.majorlast = majorlast;
    }

    /**
     * majorlast is declared below its accessors; its place in the source changes nothing about
     * access or initialisation.
     */
    private String majorlast;

    public String getStudentname() {
        return studentname;
    }

    public String getStudentno() {
        return studentno;
    }

    public String getGender() {
        return gender;
    }

    public String getGrade() {
        return grade;
    }

    public String getRoot() {
        return root;
    }

    public String getAge() {
        return age;
    }

    public void setStudentname(String studentname) {
        this.studentname = studentname;
    }

    public void setStudentno(String studentno) {
        this.studentno = studentno;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public void setAge(String age) {
        this.age = age;

    }

}
