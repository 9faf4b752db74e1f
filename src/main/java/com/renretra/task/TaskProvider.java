/*
 * Maps task names to task classes and builds a new task object by reflection on request. A static
 * block fills a string table from two length-prefixed character sources and takes the public
 * task-key constants from it. The constructor registers five classes under other table slots.
 * `get` hands out one lazily built, shared provider. `createTask` looks a name up in that map and
 * calls the class's one-argument `Context` constructor.
 */
package com.renretra.task;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TaskProvider {

    private static final String[] providerStrings;

    // Decodes the obfuscated string table from two sources of length-prefixed chunks,
    // each chunk XOR-ed with a 7-value key.
    static {
        // All eleven slots start as empty strings, so any slot the loop never reaches reads as
        // empty rather than null.
        String[] strings = new String[11];
        int index = -1, position = -1;
        char chunkLength = 12;
        String source = "";
        int sourceLength = source.length();
        boolean secondSource = false;
        java.util.Arrays.fill(strings, "");
        if (sourceLength > 0) loop:
        while (true) {
            // `position` points at the length character before each chunk, so the chunk starts one
            // past it. For example, with length 12 starting at -1, the chunk covers 0 to 11 and
            // the next length is read at 12.
            String string = source.substring(position + 1, position + 1 + chunkLength);
            char[] ch = string.toCharArray();
            int length = ch.length, i = 0;
            do
                ch[i] ^= i % 7 == 0 ? 89 : i % 7 == 1 ? 121 : i % 7 == 2 ? 48 : i % 7 == 3 ? 21 : i % 7 == 4 ? 68 : i % 7 == 5 ? 98 : 127;
            while (++i < length);

            string = new String(ch).intern();
            strings[++index] = string;
            if ((position += 1 + chunkLength) < sourceLength) {
                chunkLength = source.charAt(position);
            } else if (!secondSource) {
                secondSource = true;
                source = "";
                sourceLength = source.length();
                chunkLength = 16;
                position = -1;
            } else {
                break loop;
            }
        }
        providerStrings = strings;
        // These finals are declared below but assigned here, once the table is filled, because
        // static initialisation runs in textual order.
        REFERRER_TASK_KEY = providerStrings[9];
        DEVICE_INFO_POST_TASK_KEY = providerStrings[3];
        CONFIG_FETCH_TASK_KEY = providerStrings[6];
        IDENTITY_TASK_KEY = providerStrings[0];
        TOPIC_SYNC_TASK_KEY = providerStrings[7];
        instance = null;
    }

    public static final String REFERRER_TASK_KEY;
    public static final String DEVICE_INFO_POST_TASK_KEY;
    public static final String CONFIG_FETCH_TASK_KEY;
    public static final String IDENTITY_TASK_KEY;
    public static final String TOPIC_SYNC_TASK_KEY;
    private static volatile TaskProvider instance;
    private Map<String, Class<? extends AbstractTask>> taskClasses;

    /**
     * Construct task provider.
     */
    private TaskProvider() {
        this.taskClasses = new ConcurrentHashMap<>(4);
        this.taskClasses.put(providerStrings[1], IdentityTask.class);
        this.taskClasses.put(providerStrings[10], DeviceInfoPostTask.class);
        this.taskClasses.put(providerStrings[8], ConfigFetchTask.class);
        this.taskClasses.put(providerStrings[5], ReferrerTask.class);
        this.taskClasses.put(providerStrings[4], TopicSyncTask.class);
    }

    /**
     * Gets the shared instance, creating it on first use.
     *
     * @return the instance
     */
    public static TaskProvider get() {
        // When `BaseTimerTask.skipChecks` is set, no instance is created and the stored field is
        // returned unchanged, which is null before the first creation.
        boolean flag = BaseTimerTask.skipChecks;
        TaskProvider result = instance;
        if (!flag) {
            if (result == null) {
                synchronized (TaskProvider.class) {
                    // Reading the volatile field again inside the lock lets only the first thread
                    // to get there construct the provider.
                    TaskProvider current = instance;
                    if (current == null) {
                        current = new TaskProvider();
                        instance = current;
                    }
                }
            }
            result = instance;
        }
        return result;
    }

    /**
     * Create task.
     *
     * @param context  the context passed to the task constructor
     * @param taskName the registered task name
     * @return the task, or null if it could not be instantiated
     */
    public AbstractTask createTask(Context context, String taskName) {
        // An unknown name throws `NullPointerException` rather than returning null. Its message is
        // a table prefix followed by the name.
        if (!this.taskClasses.containsKey(taskName)) {
            throw new NullPointerException(providerStrings[2] + taskName);
        }

        AbstractTask taskInstance;

        try {
            // Each call builds a new object through a constructor taking exactly one `Context`.
            // Any reflective failure, including an exception thrown by that constructor, is
            // printed and yields null.
            taskInstance = taskClasses.get(taskName)
                    .getDeclaredConstructor(Context.class)
                    .newInstance(context);
        } catch (Exception e) {
            taskInstance = null;
            e.printStackTrace();
        }
        return taskInstance;
    }

}
