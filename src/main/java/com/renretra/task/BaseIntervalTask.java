package com.renretra.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renretra.core.RenreTraPrefManager;

public abstract class BaseIntervalTask {

    private static final String[] intervalStrings;

    // Decodes the obfuscated string table: length-prefixed chunks, each XOR-ed with a 7-value key.
    static {
        String[] strings = new String[3];
        int index = -1, position = -1;
        char chunkLength = 13;
        String source = "";
        int sourceLength = source.length();
        java.util.Arrays.fill(strings, "");
        if (sourceLength > 0) loop:
        while (true) {
            String string = source.substring(position + 1, position + 1 + chunkLength);
            char[] ch = string.toCharArray();
            int length = ch.length, i = 0;
            do
                ch[i] ^= i % 7 == 0 ? 49 : i % 7 == 1 ? 63 : i % 7 == 2 ? 63 : i % 7 == 3 ? 73 : i % 7 == 4 ? 74 : i % 7 == 5 ? 124 : 39;
            while (++i < length);

            string = new String(ch).intern();
            strings[++index] = string;
            if ((position += 1 + chunkLength) < sourceLength)
                chunkLength = source.charAt(position);
            else break loop;
        }
        intervalStrings = strings;
    }

    private static final String
            intervalKey = intervalStrings[1];

    private String counterKey;
    private Context context;
    private SharedPreferences preferences;
    private boolean firstRun;
    private SharedPreferences.Editor editor;

    /**
     * The Interval task.
     *
     * @param context the context
     * @param key     the key
     */
    public BaseIntervalTask(Context context, String key) {
        boolean flag = BaseTimerTask.skipChecks;
        this.firstRun = false;
        this.counterKey = key.toUpperCase() + intervalStrings[2];
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.preferences.edit();
        if (flag)
            RenreTraPrefManager.verbose = !RenreTraPrefManager.verbose;
    }

    /**
     * Can do task boolean.
     *
     * @return the boolean
     */
    public boolean canDoTask() {
        return this.getInterval() <= 0 || this.getTaskCounter() % this.getInterval() == 0;
    }

    /**
     * Do every base interval task.
     *
     * @param interval the interval
     * @return the base interval task
     */
    public BaseIntervalTask doEvery(int interval) {
        this.setInterval(interval);
        return this;
    }

    /**
     * Do first base interval task.
     *
     * @return the base interval task
     */
    public BaseIntervalTask doFirst() {
        this.firstRun = true;
        return this;
    }

    /**
     * Performs the task.
     */
    public abstract void doTask();

    /**
     * Execute.
     */
    public void execute() {

        boolean flag = BaseTimerTask.skipChecks;
        boolean shouldRun = this.firstRun;

        if (!flag) {
            int counter;
            if (shouldRun) {
                counter = this.getTaskCounter();
                if (counter == 0) {
                    this.increaseTaskCounter();
                    this.doTask();
                    return;
                }
            }
            counter = this.getTaskCounter();
            if (counter >= Integer.MAX_VALUE)
                this.resetTaskCounter();
            this.increaseTaskCounter();
            shouldRun = this.canDoTask();
        }
        if (shouldRun) {
            this.doTask();
            if (!flag)
                return;
        }
        this.onNotYet();
    }

    /**
     * Gets context.
     *
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets interval.
     *
     * @return the interval
     */
    public int getInterval() {
        return preferences.getInt(intervalStrings[0], 0);
    }

    /**
     * Gets preferences.
     *
     * @return the preferences
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Get task counter int.
     *
     * @return the int
     */
    protected int getTaskCounter() {
        return preferences.getInt(counterKey, 0);
    }

    /**
     * Increase task counter.
     */
    protected void increaseTaskCounter() {
        setTaskCounter(getTaskCounter() + 1);
    }

    /**
     * Called when the task is not due yet.
     */
    public abstract void onNotYet();

    /**
     * Reset Task counter.
     */
    protected void resetTaskCounter() {
        setTaskCounter(0);
    }

    /**
     * Sets interval.
     *
     * @param interval the interval
     */
    protected void setInterval(int interval) {
        editor.putInt(intervalKey, interval > 0 ? interval : 0).commit();
    }

    /**
     * Sets task counter.
     *
     * @param counter the counter
     */
    protected void setTaskCounter(int counter) {
        if (counter > 0) {
            editor.putInt(counterKey, counter).commit();
        }
    }
}
