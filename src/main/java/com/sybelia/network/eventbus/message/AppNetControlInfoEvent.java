/*
 * Field-less marker type: an instance carries meaning only through its class.
 */
package com.sybelia.network.eventbus.message;

public final class AppNetControlInfoEvent {
}
