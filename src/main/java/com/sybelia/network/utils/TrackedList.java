/*
 * A generic ArrayList subclass with no added members.
 */
package com.sybelia.network.utils;

import java.util.ArrayList;

public final class TrackedList<T> extends ArrayList<T>
{

}
