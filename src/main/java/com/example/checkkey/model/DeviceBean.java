/*
 * Serializable record of a device's mac and name, with choosebool starting false.
 */
package com.example.checkkey.model;

import java.io.Serializable;

public class DeviceBean implements Serializable {
    public String mac;
    public String name;
    public boolean choosebool = false;
}
