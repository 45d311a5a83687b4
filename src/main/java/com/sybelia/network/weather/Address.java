/*
 * Holds a serializable location with coordinates and region names; getLog joins the names as
 * "country:X, province:Y, city:Z".
 */
package com.sybelia.network.weather;

import java.io.Serializable;

public class Address implements Serializable {
    public double latitude;
    public double longitude;
    public String country;
    public String province;
    public String city;

    public String getLog() {
        return new StringBuilder().append("country:").append(this.country).append(", province:").append(this.province).append(", city:").append(this.city).toString();
    }
}
