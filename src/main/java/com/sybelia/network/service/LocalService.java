/*
 * Keeps WifiRemoteService started and bound, and relays RemoteEventSender events from the default
 * EventBus to it over the IRemoteService binder. Events that arrive before the binding completes
 * are queued and flushed in onServiceConnected. After the flush, sticky events are sent and a
 * sticky RemoteServiceConnectedEvent announces the link; a disconnect or onDestroy removes that
 * sticky event. onStart puts the service in the foreground with a notification.
 */
package com.sybelia.network.service;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import de.greenrobot.event.EventBus;

import com.sybelia.network.R;
import com.sybelia.network.eventbus.message.RemoteServiceConnectedEvent;
import com.sybelia.network.eventbus.message.RemoteEventSender;

import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalService extends Service
{

	/**
	 * Concurrent queue because onEvent runs on whichever thread posted the event, while the flush
	 * runs in the connection callback.
	 */
	private final ConcurrentLinkedQueue<RemoteEventSender> pendingEvents = new ConcurrentLinkedQueue<RemoteEventSender>();

	private ServiceConnection serviceConnection;

	private IRemoteService remoteService;

	/**
	 * Local ConnectListener whose binder is passed to the remote side through connect once the
	 * binding is established.
	 */
	private IRemoteService localStub = new IRemoteService.ConnectListener();

	@Override
	public void onCreate() {
		super.onCreate();
		
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				remoteService = null;
				EventBus.getDefault().removeStickyEvent(RemoteServiceConnectedEvent.class);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				remoteService = IRemoteService.ConnectListener.asInterface(service);

				try {
					IRemoteService.ConnectListener.connect(service, localStub.asBinder());
				} catch (RemoteException ignored) {
				}

				// Deliver the events queued while the remote service was not bound
				while (!pendingEvents.isEmpty()) {
					RemoteEventSender remoteEvent = pendingEvents.poll();
					// Events marked postedLocally are dropped when isSameProcess reports that the
					// remote binder shares this process; onEvent applies the same rule.
					if (remoteEvent.postedLocally && RemoteEventSender.isSameProcess(remoteService)) {
						continue;
					}
					try {
						remoteService.transact(remoteEvent.sticky, remoteEvent.event);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				// Runs after the queue is drained, so queued events reach the remote side before
				// the sticky ones.
				RemoteEventSender.sendStickyEvents(remoteService);

				EventBus.getDefault().postSticky(new RemoteServiceConnectedEvent());
			}

		};

		// The ServiceConnection must exist before binding. Registering afterwards routes bus
		// events to onEvent.
		bindWifiService();
		
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault().removeStickyEvent(RemoteServiceConnectedEvent.class);
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		unbindService(serviceConnection);
		super.onDestroy();
	}


	private void bindWifiService() {
		Intent i = new Intent(this, WifiRemoteService.class);
		startService(i);
		// Flags of 0 mean the bind does not create the service itself; the startService call just
		// before it is what makes it run.
		bindService(i, serviceConnection, 0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{	
		super.onStart(intent, startId);
		Notification notification = new Notification(R.drawable.wifi_icon, "Foreground Service Started.", System.currentTimeMillis());
	    notification.setLatestEventInfo(this, "Foreground Service", "Foreground Service Started.", null);
	    // Id 1 identifies the foreground notification, which is posted again on every start
	    // request.
	    startForeground(1, notification);
	}

	/**
	 * With no binder yet, the event is queued and a bind is requested again. Otherwise it goes
	 * straight to transact unless the same-process rule drops it; a failed transact here drops the
	 * event without retrying.
	 */
	public void onEvent(RemoteEventSender remoteEvent) {
		if (remoteService == null) {
			pendingEvents.add(remoteEvent);
			bindWifiService();
		} else if (!(remoteEvent.postedLocally && RemoteEventSender.isSameProcess(remoteService))) {
			try {
				remoteService.transact(remoteEvent.sticky, remoteEvent.event);
			} catch (RemoteException ignored) {
			}
		}
	}

	
}
