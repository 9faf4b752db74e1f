/*
 * Starts the library and holds its process-wide settings. init stores the options through
 * RenreTraPrefManager and only then runs the tasks, because the tasks read their dev key back from
 * that store. The single instance keeps the application context that trackAppInstallation sets.
 * runTask and the topic methods need that context, so trackAppInstallation (or init, which calls
 * it) must come first. Topic changes go to Firebase Messaging and are mirrored in the stored topic
 * set.
 */
package com.renretra.core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renretra.task.AbstractTask;
import com.renretra.task.TaskProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RenreTra
 * The library's start and its settings; an app calls {@link #init(Context, RenreTraOptions)} once
 */
public final class RenreTra {
    public static boolean IN_TESTING_MODE = false;
    public static int guardFlag = 0;
    /** The back end of the referrer, topic sync, device info and config tasks */
    public static String configUrl;
    /** The back end of the identity task */
    public static String prefsName;
    private static RenreTra instance;
    /**
     * Null until trackAppInstallation runs. Every task and every topic call reads it.
     */
    private Context context;

    public static synchronized RenreTra get() {
        if (instance == null) {
            instance = new RenreTra();
        }
        return instance;
    }

    public static void init(Context context, RenreTraOptions options) {
        IN_TESTING_MODE = options.isEnableLogging();
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        // The install time is written only on the first launch, so later starts keep the original
        // time.
        if (prefManager.isFirstLaunch()) {
            prefManager.setTimestampNow();
        }
        prefManager.setCDevIdEnabled(options.isRetrieveDeviceIdEnabled());
        // The dev key and the policy value are stored before any task is created, because each
        // task reads its key from this store.
        prefManager.setStoredInt(options.getPolicyEncryptor().getValue());
        prefManager.setStoredString(options.getDevKey());

        // The identity and referrer tasks run inside trackAppInstallation before these three run.
        RenreTra renreTra = get();
        renreTra.trackAppInstallation(context);
        renreTra.runTask(TaskProvider.TOPIC_SYNC_TASK_KEY, null);
        renreTra.runTask(TaskProvider.DEVICE_INFO_POST_TASK_KEY, null);
        renreTra.runTask(TaskProvider.CONFIG_FETCH_TASK_KEY, null);
    }

    public void trackAppInstallation(Context context) {
        // Keeps the application context rather than the caller's, because the singleton lives as
        // long as the process.
        this.context = context.getApplicationContext();
        runTask(TaskProvider.IDENTITY_TASK_KEY, null);
        runTask(TaskProvider.REFERRER_TASK_KEY, new Bundle());
    }

    public void subcribeMessageTopics(List<String> topics) {
        updateTopics(topics, true);
    }

    public void unSubcribeMessageTopics(List<String> topics) {
        updateTopics(topics, false);
    }

    // null stands for the topics already stored
    private void updateTopics(List<String> topics, boolean subscribe) {
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        // The stored set is copied into a HashSet so it can be changed here and then written back
        // whole.
        Set<String> stored = new HashSet<>(prefManager.getSubTp());
        // With null, the loop runs over a copy of the stored set, because removing from a set
        // while iterating it would throw. For example, with {news, sport} stored, unsubscribing
        // null drops both topics and stores an empty set.
        for (String topic : topics == null ? new ArrayList<>(stored) : topics) {
            if (subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                stored.add(topic);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                stored.remove(topic);
            }
        }
        // The store is written only after every topic has been handed to Firebase Messaging.
        prefManager.setSubTp(stored);
    }

    private void runTask(String taskName, Bundle bundle) {
        AbstractTask task = TaskProvider.get().createTask(context, taskName);
        // The task is skipped when the provider returns null for the name.
        if (task != null) {
            task.doTask(bundle);
        }
    }
}
