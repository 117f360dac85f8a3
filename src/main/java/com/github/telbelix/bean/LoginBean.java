/*
 * Serializable holder for a login reply: status and error text, a phone number, a user type and
 * lists of student and teacher records, plus string constants for status and user type codes.
 */
package com.github.telbelix.bean;

import java.io.Serializable;
import java.util.List;

public class LoginBean implements Serializable{

    /**
     * These codes are Strings, so compare them with equals, not ==.
     */
    public static final String LOGIN_SUCCESS="0000";
    public static final String PASSWORD_ERROR="0001";
    public static final String NONE_USEABLE_DEVICE="0002";
    public static final String FIRST_LOGIN="0003";
    public static final String NO_USER="0004";
    public static final String SERVER_ERROR="0005";
    public static final String NO_BING="0006";

    /**
     * User type codes, also Strings; compare with equals.
     */
    public static final String STUDENT_CODE="1";
    public static final String TEACHER_CODE="2";

    private String errormsg;
    private String usertype;
    private String tel;
    private String status;
    /**
     * Either list may be null when never set; serializing the bean also relies on StudentBean and
     * TeacherBean being Serializable, which they are.
     */
    private List<StudentBean> studentdata;
    private List<TeacherBean> teacherdata;

    public String getErrormsg() {
        return errormsg;
    }

    public String getStatus() {
        return status;
    }

    public List<StudentBean> getStudentdata() {
        return studentdata;
    }

    public List<TeacherBean> getTeacherdata() {
        return teacherdata;
    }

    public String getTel() {
        return tel;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStudentdata(List<StudentBean> studentdata) {
        this.studentdata = studentdata;
    }

    public void setTeacherdata(List<TeacherBean> teacherdata) {
        this.teacherdata = teacherdata;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

}
