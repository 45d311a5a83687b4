package com.sybelia.network.eventbus.message;

import android.os.Binder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.sybelia.network.service.IRemoteService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * EventBus进程间通信的转换器
 */
public final class RemoteEventSender {

    public Parcelable event;
    public boolean sticky;

    /**
     * Set by postRemoteAndLoal, which also posts the event on this process's bus. When the other
     * end of the bridge runs in this same process (one bus for both ends), such an event has
     * already reached every subscriber and is not sent across again.
     */
    public boolean postedLocally;

    /**
     * Holds one entry per event class, so a newer sticky event replaces the older one of the same
     * class.
     */
    private static final Map<Class<?>, Parcelable> stickyEvents = new ConcurrentHashMap<>();

    public RemoteEventSender(Parcelable event) {
        this.event = event;
    }

    /**
     * Records the event as the latest sticky event of its class so it can be sent again later.
     */
    public final RemoteEventSender sticky() {
        sticky = true;
        stickyEvents.put(event.getClass(), event);
        return this;
    }


    /**
     * Does nothing for a null service. It copies the map first, so puts made while sending do not
     * change this pass. A failed send is logged and the loop moves on to the rest.
     */
    public static void sendStickyEvents(IRemoteService remoteService) {
        // Within one process the sticky events are already on the shared bus.
        if (remoteService != null && !isSameProcess(remoteService)) {
            Map<Class<?>, Parcelable> map = new HashMap<>();
            map.putAll(stickyEvents);
            Collection<Parcelable> values = map.values();
            for (Parcelable value : values) {
                try {
                    remoteService.transact(true, value);
                } catch (RemoteException e) {
                    Log.e("EventSendMessage", "粘性事件传输失败", e);
                }
            }
        }
    }

    public static void postRemote(Parcelable obj, boolean isSticky) {
        RemoteEventSender remoteEventSender = new RemoteEventSender(obj);
        if (isSticky) {
            remoteEventSender.sticky();
        }
        // Posts the wrapper, not the event, so local subscribers to the event type do not receive
        // it here.
        EventBus.getDefault().post(remoteEventSender);
    }

    /**
     * Sends the event remotely through the wrapper, then posts the event itself locally, as sticky
     * if asked.
     */
    public static void postRemoteAndLoal(Parcelable obj, boolean isSticky) {
        RemoteEventSender remoteEventSender = new RemoteEventSender(obj);
        remoteEventSender.postedLocally = true;
        if (isSticky) {
            remoteEventSender.sticky();
        }
        EventBus.getDefault().post(remoteEventSender);
        if (isSticky) {
            EventBus.getDefault().postSticky(obj);
        } else {
            EventBus.getDefault().post(obj);
        }
    }

    /**
     * True when the other end is a Binder of this process rather than a proxy to another one, as
     * when both services run in one process: both ends then post on the same bus.
     */
    public static boolean isSameProcess(IRemoteService remoteService) {
        return remoteService != null && remoteService.asBinder() instanceof Binder;
    }

}
