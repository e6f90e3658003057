package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that keeps track of Activity objects and has the ability to know
 * if the application is on-screen or not.
 * <p>
 * Users of this class can register as {@link ActivityListener}s to be notified
 * when the application is placed on/coming to the screen, or is going to the background.
 * </p>
 */
public final class ActivityStateManager {

    /**
     * Interface for objects that wish to receive notifications when certain
     * events occurred in a registered Activity.
     */
    public interface ActivityListener {
        /**
         * Invoked when an Activity has received the onResume() message.
         */
        void onResumed(Activity activity);
        /**
         * Invoked when an Activity goes to the background.
         */
        void onPaused(Activity activity);
        /**
         * Invoked when an Activity gets destroyed.
         */
        void onDestroyed(Activity activity);
        /**
         * Invoked when all Activities are destroyed.
         */
        void onAllDestroyed();
        /**
         * Invoked when the front Activity is changed.
         */
        void onFrontActivityChanged(Activity activity);
    }

    /**
     * No-op implementation of {@link ActivityListener}.
     */
    public static class ActivityListenerAdapter implements ActivityListener {
        @Override
        public void onResumed(Activity activity) {
        }

        @Override
        public void onPaused(Activity activity) {
        }

        @Override
        public void onDestroyed(Activity activity) {
        }

        @Override
        public void onAllDestroyed() {
        }

        @Override
        public void onFrontActivityChanged(Activity activity) {
        }
    }

    /**
     * Enumeration of all states that an Activity registered can
     * have at any point in time.
     */
    public static enum ActivityState {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, RESTARTED, DESTROYED, NULL,
    }
    
    /**
     * Singleton object.
     */
    private static ActivityStateManager instance;

    /**
     * Creates a new singleton instance of this class and stores it.
     * @return the new singleton instance
     */
    public static ActivityStateManager createInstance() {
        // This replaces any existing instance without copying anything, so tracked states and
        // registered listeners on the old instance are lost.
        instance = new ActivityStateManager();
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Returns singleton instance of this class.
     * @return singleton instance
     */
    public static ActivityStateManager getInstance() {
        // Logs with a stack trace but still returns null when no instance exists, so callers must
        // check hasInstance() or handle null.
        if (instance == null) {
            Logger.info("ActivityStateManager",
                    "ActivityStorage's instance is not created yet.",
                    new IllegalStateException());
        }
        return instance;
    }

    /**
     * Keeps a map of all states for registered Activities, keyed by its hash code.
     */
    private HashMap<Integer, ActivityState> activityStates;

    /**
     * Main Activity of the application.
     */
    private Activity mainActivity;

    /**
     * Activity returned as current instead of the main Activity while set.
     */
    private Activity overrideActivity;

    /**
     * Activity currently on front of view.
     */
    private Activity frontActivity;

    /**
     * List of listeners to be notified when certain events occur.
     */
    private ArrayList<ActivityListener> listeners;

    /**
     * Allowed previous states for each new state.
     */
    private HashMap<ActivityState, ActivityState[]> allowedTransitions;

    /**
     * Private constructor to prevent instances of this being created outside
     * of this class.
     */
    private ActivityStateManager() {
        activityStates = new HashMap<Integer, ActivityState>();
        allowedTransitions = new HashMap<ActivityState, ActivityState[]>();
        // The key is the new state and the values are the old states it may follow. NULL means
        // "not tracked yet". For example, PAUSED -> RESUMED is allowed, but CREATED -> RESUMED is
        // not listed.
        allowedTransitions.put(ActivityState.CREATED, new ActivityState[] {ActivityState.NULL, ActivityState.DESTROYED, });
        allowedTransitions.put(ActivityState.STARTED, new ActivityState[] {ActivityState.CREATED,  ActivityState.RESTARTED, });
        allowedTransitions.put(ActivityState.RESUMED, new ActivityState[] {ActivityState.STARTED, ActivityState.PAUSED, });
        allowedTransitions.put(ActivityState.PAUSED, new ActivityState[] {ActivityState.RESUMED, });
        allowedTransitions.put(ActivityState.STOPPED, new ActivityState[] {ActivityState.PAUSED, });
        allowedTransitions.put(ActivityState.RESTARTED, new ActivityState[] {ActivityState.STOPPED, });
        allowedTransitions.put(ActivityState.DESTROYED, new ActivityState[] {ActivityState.STOPPED, });
        listeners = new ArrayList<ActivityListener>();
        frontActivity = null;
    }
    
    public final Activity getMainActivity() {
        return mainActivity;
    }

    public final void setMainActivity(Activity m) {
        mainActivity = m;
    }
    
    /**
     * While an override Activity is set, it takes precedence over the main Activity.
     */
    public final Activity getCurrentActivity() {
        return overrideActivity == null ? mainActivity : overrideActivity;
    }
    
    public final void setOverrideActivity(Activity o) {
        overrideActivity = o;
    }

    /**
     * "framework"-level activity state change handlers.
     * alerts {@link ActivityListener}s listening on them.
     */
    public final void onCreate(Activity activity) {

        changeState(activity, ActivityState.CREATED);
        for (ActivityListener onCreateListener : copyListeners()) {
        }
    }

    public final void onStart(Activity activity) {
        changeState(activity, ActivityState.STARTED);
        for (ActivityListener onStartListener : copyListeners()) {
        }
    }

    public final void onResume(Activity activity) {
        // This is read before changeState, because afterwards this Activity is RESUMED and
        // isAnyoneOnScreen() would always return true.
        boolean wasOffScreen = !isAnyoneOnScreen();

        changeState(activity, ActivityState.RESUMED);

        List<ActivityListener> listeners = copyListeners();

        if (wasOffScreen) {
            Logger.debug("ActivityStateManager", "The app is on screen now.");
            for (ActivityListener onDisplayListener : listeners) {
            }
        }
        // onFrontActivityChanged fires before frontActivity is updated and before onResumed. It
        // fires whenever frontActivity was cleared, including when the same Activity returns after
        // every Activity stopped.
        if (frontActivity != activity) {
            Logger.debug("ActivityStateManager", "The new app is front of screen now.");
            for (ActivityListener onDisplayListener : listeners) {
                onDisplayListener.onFrontActivityChanged(activity);
            }
        }
        frontActivity = activity;
        for (ActivityListener onResumeListener : listeners) {
            onResumeListener.onResumed(activity);
        }
    }

    public final void onPause(Activity activity) {
        // The on-screen check runs after the state change, so the pausing Activity no longer
        // counts as visible.
        changeState(activity, ActivityState.PAUSED);

        List<ActivityListener> listeners = copyListeners();
        if (!isAnyoneOnScreen()) {
            Logger.debug("ActivityStateManager", "The app is hide now.");
            for (ActivityListener onHideListener : listeners) {
            }
        }

        for (ActivityListener onPauseListener : listeners) {
            onPauseListener.onPaused(activity);
        }
    }

    public final void onStop(Activity activity) {
        changeState(activity, ActivityState.STOPPED);

        List<ActivityListener> listeners = copyListeners();

        boolean isAnyoneMoving = false;
        // Any Activity not STOPPED or DESTROYED counts as moving. This includes CREATED, STARTED
        // and PAUSED.
        for (ActivityState nowState : activityStates.values()) {
            if (nowState != ActivityState.STOPPED && nowState != ActivityState.DESTROYED) {
                isAnyoneMoving = true;
                break;
            }
        }
        Logger.verbose("ActivityStateManager", "isAnyoneMoving:" + isAnyoneMoving);

        if (!isAnyoneMoving) {
            Logger.debug("ActivityStateManager", "The app is stopped now.");
            for (ActivityListener onStopListener : listeners) {
            }
            // frontActivity is cleared only when every tracked Activity has stopped.
            frontActivity = null;
        }

        for (ActivityListener onStopListener : listeners) {
        }
    }

    public final void onRestart(Activity activity) {
        changeState(activity, ActivityState.RESTARTED);

        List<ActivityListener> listeners = copyListeners();

        if (!isAnyoneOnScreen()) {
            Logger.debug("ActivityStateManager", "The app is restarted now.");
            for (ActivityListener onRestartListener : listeners) {
            }
        }

        for (ActivityListener onRestartListener : listeners) {
        }
    }

    public final void onDestroy(Activity activity) {
        changeState(activity, ActivityState.DESTROYED);

        List<ActivityListener> listeners = copyListeners();

        boolean isAnyoneAlive = false;
        // The destroyed Activity is still in the map here but is excluded as DESTROYED.
        // onAllDestroyed therefore fires before this Activity's onDestroyed.
        for (ActivityState nowState : activityStates.values()) {
            if (nowState != ActivityState.DESTROYED) {
                isAnyoneAlive = true;
                break;
            }
        }
        Logger.verbose("ActivityStateManager", "isAnyoneAlive:" + isAnyoneAlive);

        if (!isAnyoneAlive) {
            Logger.debug("ActivityStateManager", "The app is destroyed now.");
            for (ActivityListener onDestroyListener : listeners) {
                onDestroyListener.onAllDestroyed();
            }
        }

        for (ActivityListener onDestroyListener : listeners) {
            onDestroyListener.onDestroyed(activity);
        }
        // The entry is removed only after listeners run, so a later onCreate with the same hash
        // code starts again from NULL.
        activityStates.remove(activity.hashCode());
    }

    /**
     * Returns whether any of the current registered Activities are currently
     * visible.
     * @return true if there are any Activities visible, false otherwise.
     */
    public final boolean isAnyoneOnScreen() {
        boolean onScreen = false;
        // Only RESUMED counts as on screen; STARTED and PAUSED do not.
        for (ActivityState nowState : activityStates.values()) {
            if (nowState == ActivityState.RESUMED) {
                onScreen = true;
                break;
            }
        }
        Logger.verbose("ActivityStateManager", "isAnyoneOnScreen:" + onScreen);
        return onScreen;
    }

    /**
     * Adds an {@link ActivityListener} that will get notified of "global" events.<br>
     * The user is responsible for calling removeListener for every time
     * a call to addListener is made.
     * @param listener - the listener to add
     */
    public final synchronized void addListener(ActivityListener listener) {
        // Duplicates are detected with equals(). A repeated registration is ignored, so one
        // removeListener call undoes it.
        if (listeners.contains(listener)) {
            Logger.warn("ActivityStateManager", "Ignoring duplicated listener registration.");
            return;
        }

        listeners.add(listener);
    }

    /**
     * Removes an {@link ActivityListener} that is listening on "global" events.
     * The user is responsible for calling removeListener for every time a
     * call to addListener is made.
     * @param listener - the listener to remove
     */
    public final synchronized void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * There is a possibility that a Activity listener will call addListener
     * during foreach of onListeners.
     * @return a copy of listeners
     */
    private synchronized List<ActivityListener> copyListeners() {
        // The copy is taken under the lock, so listeners may add or remove listeners while an
        // event is dispatched. Such changes take effect from the next event.
        List<ActivityListener> copy = new ArrayList<ActivityListener>();
        copy.addAll(listeners);
        return copy;
    }

    /**
     * Invalid transitions and untracked Activities are only logged; the new state is always
     * stored. Activities are keyed by hashCode(), so objects with equal hash codes share one
     * entry.
     */
    private synchronized void changeState(Activity ac, ActivityState newState) {
        ActivityState oldState = activityStates.get(ac.hashCode());
        if (oldState == null) {
            oldState = ActivityState.NULL;
        }
        if (newState == ActivityState.CREATED) {
            if (oldState != ActivityState.NULL) {
                Logger.warn("ActivityStateManager", "This activity is already registered:"
                        + ac + ":" + oldState.name());
            }
        } else {
            if (oldState == ActivityState.NULL) {
                Logger.warn("ActivityStateManager", "This activity is not registered yet:"
                        + ac);
                Logger.error("ActivityStateManager",
                        "PLEASE CALL Ralnevan.onCreate() at Activity.onCreate().");
            }
        }

        boolean isAllowed = false;
        // Every state except NULL has a table entry. Passing NULL as newState would make this
        // lookup return null.
        for (ActivityState allowedState : allowedTransitions.get(newState)) {
            if (oldState == allowedState) {
                isAllowed = true;
                break;
            }
        }

        if (!isAllowed) {
            Logger.warn("ActivityStateManager", "Invalid state changing:" + ac + ":"
                    + oldState.name() + " -> " + newState.name());
        }

        activityStates.put(ac.hashCode(), newState);
        Logger.verbose("ActivityStateManager","Activity's state is changed:" + oldState.name() + " -> "
                + newState.name());
    }
}
