/*
 * Serializable description of one column. It holds a columnName, a columnCnname, an int type code
 * and two int flags, isRequired and isShow. All are kept exactly as the setters receive them, with
 * no validation.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;

public class MonitorFieldBean implements Serializable {
    private String columnCnname;
    private String columnName;
    /**
     * The three int fields default to 0 until set, and the class gives no particular meaning to
     * any value.
     */
    private int columnType;
    private int isRequired;
    private int isShow;

    public String getColumnCnname() {
        return columnCnname;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getColumnType() {
        return columnType;
    }

    public int getIsRequired() {
        return isRequired;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setColumnCnname(String columnCnname) {
        this.columnCnname = columnCnname;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    public void setIsRequired(int isRequired) {
        this.isRequired = isRequired;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }
}
