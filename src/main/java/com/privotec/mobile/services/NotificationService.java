/*
 * Publish/subscribe hub keyed by notification name. Each name gets its own Observable, created on
 * the first addObserver for that name. postNotification wraps the name and an optional payload in
 * a Notification and hands it to every observer of that name. Posting a name that has no
 * subscribers does nothing.
 */
package com.privotec.mobile.services;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class NotificationService {
    private Map<String, Notifications> observersMap = new HashMap<String, Notifications>();

    public void addObserver(Observer observer, String notificationName) {
        Log.i("GREET", "addObserver " + notificationName);
        Notifications notificationObservable = observersMap.get(notificationName);
        if (notificationObservable == null) {
            notificationObservable = new Notifications();
            observersMap.put(notificationName, notificationObservable);
        }
        // Observable ignores an observer that is already in its set, so registering the same
        // observer twice still delivers each notification once.
        notificationObservable.addObserver(observer);
    }

    public void removeObserver(Observer observer, String notificationName) {
        Notifications notificationObservable = observersMap.get(notificationName);
        if (notificationObservable != null) {
            notificationObservable.deleteObserver(observer);
        }
    }

    public void postNotification(String notificationName) {
        postNotification(notificationName, null);
    }

    public void postNotification(String notificationName, Object parameters) {
        Notifications notificationObservable = observersMap.get(notificationName);
        if (notificationObservable != null) {
            Notification notification = new Notification(notificationName);
            notification.object = parameters;
            notificationObservable.postNotification(notification);
        }
    }

    public static class Notification {
        public final String name;
        public Object object = null;

        /**
         * The constructor is private, so only this service creates notifications; observers
         * receive them through update.
         */
        private Notification(String name) {
            this.name = name;
        }
    }

    static class Notifications extends Observable {
        void postNotification(Notification notification) {
            // notifyObservers does nothing unless setChanged was called first, and it clears the
            // flag afterwards, so each post needs its own setChanged.
            setChanged();
            notifyObservers(notification);
        }
    }
}
