package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide hub. Every list change and every delivery runs on the main looper, so the observer
 * list is only touched from one thread and has no lock.
 */
public class NotificationCenter {
    /**
     * List to store registered notification observers
     */
    private ArrayList<Observer> observers;
    /**
     * Handler to post notification to the observers
     */
    private Handler handler;
    /**
     * Singleton instance of the NotificationCenter
     */
    private static NotificationCenter instance = null;
    
    /**
     * Each field holds only the task from the latest call of its kind.
     */
    private Runnable addTask=null;
    private Runnable removeTask=null;
    private Runnable notifyTask=null;
    
    private NotificationCenter() {
        observers = new ArrayList<Observer>();
        
        // this will be running on the UI thread
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A second call keeps the existing instance, cancels every task still pending from before it
     * and queues a reset that empties the observer list. Tasks posted after the call run after the
     * reset.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new NotificationCenter();
        } else {
            Logger.i("NotificationCenter", "Instance already exists. Initializing again.");
            instance.handler.removeCallbacksAndMessages(null);
            instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.observers.clear();
                }
            });
        }
    }
    
    /**
     * Registers specified object as an notification observer
     * @param observer Notification observer to be added to the list of registered observers
     */
    public static void addObserver(final Observer observer) {
        if (instance == null) {
            Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
            return;
        }
        
        // Adding is posted rather than done here, so the list never changes while a notify task
        // iterates over it, even when an observer registers from inside onNotification.
        instance.addTask=new Runnable() {
            
            public void run(){
            // ignore duplicate registrations
            if (instance.observers.contains(observer)) {
                    Logger.d("NotificationCenter", "Cannot register the same object twice");
                    return;
            }
            instance.observers.add(observer);
            }
        };
        instance.handler.post(instance.addTask);
    }
    
    /**
     * Removes the observer
     * @param observer to be removed
     */
    public static void removeObserver(final Observer observer) {
        if (instance == null) {
            Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
            return;
        }
        instance.removeTask=new Runnable() {
            
            public void run(){
            instance.observers.remove(observer);
            }
        };
        instance.handler.post(instance.removeTask);
    }
    
    /**
     * Post a notification to registered observers
     * @param notification Specifies the notification to be sent to the observers
     */
    public static void postNotification(final int notification) {
        if (instance == null) {
            Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
            return;
        }
        // Delivery is asynchronous, so observers see the notification on a later main-loop pass.
        // Adds and removals posted earlier are applied first because the handler runs posts in
        // order.
        instance.notifyTask=new Runnable() {
            
            public void run(){
            for (Iterator<Observer> iterator=instance.observers.iterator();iterator.hasNext();) {
                    Observer observer=iterator.next();
                observer.onNotification(notification, null);
                }
            }
        };
        instance.handler.post(instance.notifyTask);
    }

}
