/*
 * Keeps one process-wide table of observer lists keyed by integer event id. The ids are fixed at
 * class load, in declaration order, from a shared counter. addObserver and removeObserver edit the
 * lists under the instance lock. postNotificationName takes a snapshot under that same lock and
 * calls the observers only after releasing it.
 */
package dev.garsator.music;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Delivers notifications by id. postNotificationName calls every observer of that id at once, on
 * the calling thread.
 */
public class NotificationCenter {
    /**
     * Must stay declared above the constants, because each initializer reads and bumps it: sizes
     * gets 1 and musicPlayerUpdate gets 2. Inserting a constant in the middle renumbers every one
     * after it.
     */
    private static int totalEvents = 1;
    public static final int sizes = totalEvents++;
    public static final int musicPlayerUpdate = totalEvents++;
    public static final int updateAllList = totalEvents++;
    public static final int requestPermission = totalEvents++;
    public static final int reInitFragments = totalEvents++;
    public static final int openFragment = totalEvents++;
    public static final int showAds = totalEvents++;
    public static final int showMenu = totalEvents++;
    public static final int hiddenKeyboard = totalEvents++;
    public static final int errorLoad = totalEvents++;
    public static final int errorVK = totalEvents++;
    public static final int downloadNew = totalEvents++;
    public static final int selectFolder = totalEvents++;
    public static final int LOGOUT = totalEvents++;
    public static final int START_ACTIVITY = totalEvents++;
    public static final int updateFolder = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    private static volatile NotificationCenter Instance = null;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    /**
     * Double-checked lazy creation: the volatile field plus the local copy let the common path
     * read it once, without locking.
     */
    public static NotificationCenter getInstance() {
        NotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new NotificationCenter();
                }
            }
        }
        return localInstance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        // An observer already on this id's list is not added again, so one post calls it once.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    /**
     * An id with no list returns at once. The copy lets observers add or remove themselves during
     * dispatch without disturbing the loop, and every observer gets the same args array.
     */
    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> copy;
        synchronized (this) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (NotificationCenterDelegate observer : copy) {
            observer.didReceivedNotification(id, args);
        }
    }
}
