/*
 * Plain record of one traffic data point for a package: an optional id, a boxed value, two integer
 * type codes, a note and two boxed flags for uninstalled and user-app state. The accessors use
 * underscore names such as getData_value and getIs_userapp while the fields are camelCase, so
 * callers must use the accessor names. desc has no setter and can only be given through the full
 * constructor.
 */
package com.sybelia.network.domain;

public class TrafficRecord{


    private Long id; // 主键
    private String pname;
    private Long dataValue;
    private int dataType;
    private int preType;
    private String desc; // 备注
    /**
     * These boxed flags are null after the no-argument constructor, so unboxing them without a
     * check throws NullPointerException.
     */
    private Integer isUninstalled;
    private Integer isUserapp;


    public TrafficRecord() {
    }


    public TrafficRecord(Long id, String pname, Long dataValue, int dataType, int preType,
            String desc, Integer isUninstalled, Integer isUserapp) {
        this.id = id;
        this.pname = pname;
        this.dataValue = dataValue;
        this.dataType = dataType;
        this.preType = preType;
        this.desc = desc;
        this.isUninstalled = isUninstalled;
        this.isUserapp = isUserapp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public Long getData_value() {
        return dataValue;
    }

    public void setData_value(Long dataValue) {
        this.dataValue = dataValue;
    }

    public int getData_type() {
        return dataType;
    }

    public void setData_type(int dataType) {
        this.dataType = dataType;
    }

    public int getPre_type() {
        return preType;
    }

    public void setPre_type(int preType) {
        this.preType = preType;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getIs_uninstalled() {
        return isUninstalled;
    }

    public void setIs_uninstalled(Integer isUninstalled) {
        this.isUninstalled = isUninstalled;
    }

    public Integer getIs_userapp() {
        return isUserapp;
    }

    public void setIs_userapp(Integer isUserapp) {
        this.isUserapp = isUserapp;
    }

}
