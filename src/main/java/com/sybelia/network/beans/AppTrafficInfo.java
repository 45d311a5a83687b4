/*
 * Holds one package's traffic entry: a type, a display name and a data-use count. Its natural
 * order puts the higher type first and sorts equal types by name in ascending order.
 */
package com.sybelia.network.beans;

import com.sybelia.network.database.PackageInfo2;

public final class AppTrafficInfo extends PackageInfo2 implements Comparable {
    private int type = -1;
    private String name = "";
    private long dataUse = 0;

    /**
     * A null name is stored as "", so compareTo can call name.compareTo without checking for null.
     */
    public void setName(String name) {
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    /**
     * A negative count is stored as 0.
     */
    public void setDataUse(long dataUse) {
        if (dataUse < 0) {
            this.dataUse = 0;
        } else {
            this.dataUse = dataUse;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int compareTo(Object another) {
        if (type > ((AppTrafficInfo) another).type) {
            return -1;
        } else if (type < ((AppTrafficInfo) another).type) {
            return 1;
        } else {
            return name.compareTo(((AppTrafficInfo) another).name);
        }
    }
}
