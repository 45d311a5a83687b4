package com.sybelia.network.beans;

/**
 * Holds a test's running flag, name and finish state. finishState starts at 99, and isFinish
 * returns that int rather than a boolean.
 */
public final class TestStatus {
    private boolean testing;
    private String name;
    private int finishState = 99;
    public boolean isTesting() {
        return testing;
    }

    public void setIsTesting(boolean testing) {
        this.testing = testing;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int isFinish() {
        return finishState;
    }

    public void setIsFinish(int finishState) {
        this.finishState = finishState;
    }
}
