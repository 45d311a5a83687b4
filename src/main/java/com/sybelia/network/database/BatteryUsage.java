/*
 * Mutable row of one app's energy figures; a new instance starts with -1 for id and uid, empty
 * strings and zero energy.
 */
package com.sybelia.network.database;

public final class BatteryUsage {
    public long currentEnergy;
    public long id;
    public String name;
    public String packageName;
    public long totalEnergy;
    public int uid;

    public BatteryUsage() {
        id = -1;
        uid = -1;
        name = "";
        packageName = "";
        currentEnergy = 0;
        totalEnergy = 0;
    }
}
