/*
 * Gives every subclass a public label and summary, both initially empty.
 */
package com.sybelia.network.beans;

public abstract class BaseInfo {
    public String label = "";
    public String summary = "";
}
