// Stand-in for the Baidu location SDK (not served): the postal address of a location report. The
// app reads the fields under their short names: a = country, c = province, d = city.
package com.baidu.location;

public final class Address {
    /** Country. */
    public final String a;
    /** Province. */
    public final String c;
    /** City. */
    public final String d;

    public Address(String country, String province, String city) {
        this.a = country;
        this.c = province;
        this.d = city;
    }
}
