package com.renretra.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renretra.core.RenreTraPrefManager;
import com.renretra.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseTimerTask {

    private static final String[] timerStrings;

    // Decodes the obfuscated string table: length-prefixed chunks, each XOR-ed with a 7-value key.
    static {
        String[] strings = new String[3];
        int index = -1, position = -1;
        char chunkLength = 19;
        String source = "";
        int sourceLength = source.length();
        java.util.Arrays.fill(strings, "");
        if (sourceLength > 0) loop:
        while (true) {
            String string = source.substring(position + 1, position + 1 + chunkLength);
            char[] ch = string.toCharArray();
            int length = ch.length, i = 0;
            do
                ch[i] ^= i % 7 == 0 ? 45 : i % 7 == 1 ? 8 : i % 7 == 2 ? 101 : i % 7 == 3 ? 91 : i % 7 == 4 ? 85 : i % 7 == 5 ? 94 : 118;
            while (++i < length);

            string = new String(ch).intern();
            strings[++index] = string;
            if ((position += 1 + chunkLength) < sourceLength)
                chunkLength = source.charAt(position);
            else break loop;
        }
        timerStrings = strings;
    }

    public static boolean skipChecks;
    private SimpleDateFormat dateFormat;

    private String taskKey;
    private Context context;
    private int period;
    private int unit;
    private SharedPreferences preferences;

    /**
     * Task.
     *
     * @param context The Context in application.
     * @param taskKey The key stored on SharedPreferences.
     */
    public BaseTimerTask(Context context, String taskKey) {

        boolean flag = skipChecks;
        this.dateFormat = new SimpleDateFormat(timerStrings[0]);
        this.context = context;
        this.taskKey = taskKey.toUpperCase() + timerStrings[1];

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (RenreTraPrefManager.verbose)
            skipChecks = !flag;
    }

    /**
     * Schedule to execute after specified period of time including days, hours, minutes or
     * seconds.
     * <p>
     * Supported units; any other unit makes {@link #nextTime()} throw a RuntimeException:
     * <ul>
     * <li>{@link Calendar#DATE} {@code => {@link DateUtil#addDays}}</li>
     * <li>{@link Calendar#HOUR} {@code => {@link DateUtil#addHours}}</li>
     * <li>{@link Calendar#MINUTE} {@code => {@link DateUtil#addMinutes}}</li>
     * <li>{@link Calendar#SECOND} {@code => {@link DateUtil#addSeconds}}</li>
     * </ul>
     *
     * @param period The period of time from now.
     * @param unit   The time unit, support DATE, HOUR, MINUTE and SECOND
     * @return The TimerTask.
     */
    public BaseTimerTask schedule(int period, int unit) {

        this.period = period;
        this.unit = unit;
        return this;
    }

    private Date computeNextTime() {
        Date date = new Date();
        switch (this.unit) {
            case Calendar.MINUTE:
                return DateUtil.addMinutes(date, period);
            case Calendar.DATE:
                return DateUtil.addDays(date, period);
            case Calendar.HOUR:
                return DateUtil.addHours(date, period);
            case Calendar.SECOND:
                return DateUtil.addSeconds(date, period);
            default:
                throw new RuntimeException(timerStrings[2]);
        }
    }

    public void execute() {

        boolean flag = skipChecks;
        if (!flag) {
            if (isOnTime()) {
                this.onTime();
            } else
                this.onNotYet();
        } else
            this.onNotYet();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Query next execution time in {@link Date}. If no time is stored, the current time is
     * returned.
     *
     * @return Next execution time.
     */
    public Date getNextTime() {
        long lastTime = preferences.getLong(taskKey, new Date().getTime());
        return new Date(lastTime);
    }

    /**
     * Return a formatted date time string.
     *
     * @return Formatted next execution date.
     */
    public String getNextTimeFormatted() {

        return dateFormat.format(getNextTime());
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Return the key in SharedPreferences.
     *
     * @return Task name.
     */
    public String getTaskName() {
        return this.taskKey;
    }

    /**
     * Compare the current time with the stored execution time.
     *
     * @return true if it's the time of task, false otherwise.
     */
    public boolean isOnTime() {
        long now = new Date().getTime();

        long storedTime = this.preferences.getLong(taskKey, 0);
        if (BaseTimerTask.skipChecks)
            return now != storedTime;

        return now >= storedTime;
    }

    /**
     * Compute a new time for the task. Old value will be overwritten.
     */
    public void nextTime() {
        Date nextTime = computeNextTime();
        this.preferences.edit().putLong(taskKey, nextTime.getTime()).commit();
    }

    /**
     * Called by {@link #execute()} when it's time to run the task, see <b>{@link #isOnTime()}</b>.
     */
    protected abstract void onTime();

    /**
     * Handle not yet state.
     */
    protected abstract void onNotYet();

}
