package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;

import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Listens for application state notifications (j2ee.state.*) and waits for them.
 */
public class NotificationHelper {
	private static NotificationHelper instance = new NotificationHelper();

	private boolean received;

	/** Returns the shared helper. */
	public static NotificationHelper getInstance() {
		return instance;
	}

	/** Returns a listener for the notification types; it starts a new wait of checkForNotification. */
	public NotificationListener createNotificationListener(List types) {
		return createNotificationListener(types, null);
	}

	/**
	 * Returns a listener for the notification types that also calls the behaviour back with the EAR name (the
	 * handback), the notification type and itself.
	 */
	public synchronized NotificationListener createNotificationListener(final List types, final WASServerBehaviour behaviour) {
		// The flag is shared by the singleton. Creating any listener resets it, so an earlier
		// notification cannot satisfy the next wait.
		received = false;
		return new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				if (!types.contains(notification.getType()))
					return;
				synchronized (NotificationHelper.this) {
					received = true;
					// Wakes a waiting checkForNotification at once. The flag also lets a
					// notification that comes before the wait still count.
					NotificationHelper.this.notifyAll();
				}
				// The behaviour is called outside the lock, so its handling does not hold up
				// waiters.
				if (behaviour != null)
					behaviour.handleEarStateChangeEvent((String) handback, notification.getType(), this);
			}
		};
	}

	/** Waits up to tries times ms for an awaited notification; returns whether one came (and takes it). */
	public synchronized boolean checkForNotification(int tries, int ms) {
		// Waits at most tries × ms, e.g. 10 tries of 500 ms is 5 seconds. An interrupt ends the
		// wait early.
		for (int i = 0; !received && i < tries; i++)
			try {
				wait(ms);
			} catch (InterruptedException e) {
				break;
			}
		boolean result = received;
		// Clearing the flag means each notification satisfies only one check.
		received = false;
		return result;
	}
}
