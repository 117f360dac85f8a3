/*
 * Holds a user record that LoginPresenter builds from the login server's JSON reply with fastjson
 * and caches whole under the key "userBean" after a successful login. Every field is private with
 * a plain getter and setter, and none of the setters validates or copies its argument.
 */
package com.zalmevex.yb.nyxy.view.login.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing Serializable lets the whole object, mate list included, be written out as one
 * value; the default ArrayList is itself Serializable.
 */
public class UserInfoBean implements Serializable{

    private String deptCode;
    private String deptName;
    private String dicOrgId;
    private String dn;
    private String email;
    private String id;
    private String idCard;
    private String localAccount;
    private String loginParams;
    private String mobile;
    private String nick;
    private String remark;
    private String ssoAccount;
    /**
     * A primitive boolean, so it stays false when the reply carries no status; LoginPresenter
     * accepts a login only when it is true.
     */
    private boolean status;
    /**
     * Reached through getStuClass and setStuClass even though the field name starts with a capital
     * letter.
     */
    private String StuClass;
    private String name;
    private String staffNo;
    private String studentNo;
    private String tel;
    /**
     * Starts empty with room for 15 entries before it grows. The capacity is not a limit, and
     * setMate can replace the list, even with null.
     */
    private List<String> mate = new ArrayList<>(15);

    /**
     * The boolean getter uses the is prefix, which gives the property the name status.
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getDicOrgId() {
        return dicOrgId;
    }

    public void setDicOrgId(String dicOrgId) {
        this.dicOrgId = dicOrgId;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getLocalAccount() {
        return localAccount;
    }

    public void setLocalAccount(String localAccount) {
        this.localAccount = localAccount;
    }

    public String getLoginParams() {
        return loginParams;
    }

    public void setLoginParams(String loginParams) {
        this.loginParams = loginParams;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSsoAccount() {
        return ssoAccount;
    }

    public void setSsoAccount(String ssoAccount) {
        this.ssoAccount = ssoAccount;
    }

    public String getStuClass() {
        return StuClass;
    }

    public void setStuClass(String StuClass) {
        this.StuClass = StuClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    public String getStudentNo() {
        return studentNo;
    }

    public void setStudentNo(String studentNo) {
        this.studentNo = studentNo;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this bean.
     */
    public List<String> getMate() {
        return mate;
    }

    /**
     * Stores the given reference as it is; after setMate(null), getMate returns null.
     */
    public void setMate(List<String> mate) {
        this.mate = mate;
    }
}
