/*
 * Plain getter and setter holder for three strings, goldKeyUser, serialNumber and hex; useBean
 * holds one as its data field.
 */
package com.example.checkkey.model;

public class KeyBean {
    private String goldKeyUser;
    private String serialNumber;
    private String hex;

    public String getGoldKeyUser() {
        return goldKeyUser;
    }

    public void setGoldKeyUser(String goldKeyUser) {
        this.goldKeyUser = goldKeyUser;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }
}
