// Stand-in for the Baidu location SDK (not served): one location report, a result type code,
// coordinates and an address. getAddress() is never null; its fields are null when unknown.
package com.baidu.location;

public final class BDLocation {
    /** Result type of a location found by the network. */
    static final int TYPE_NETWORK_LOCATION = 161;
    /** Result type of a failed request (server error): no location is known. */
    static final int TYPE_SERVER_ERROR = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final Address address;

    BDLocation(int locType, double latitude, double longitude, Address address) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address != null ? address : new Address(null, null, null);
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }
}
