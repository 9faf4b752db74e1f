/*
 * Keeps the SDK's persistent settings (flags, ids, a token, timestamps, country and mode codes,
 * restriction windows) in the app's default SharedPreferences behind one lazily built instance.
 * Every preference key comes from a static string table that the static initializer fills before
 * any instance exists; the fields and many methods index into it. Getters read the default file
 * with fixed fallbacks. Setters stage writes in one shared editor and flush them through
 * commitEdit. processConfig copies a server JSON object into per-id named files cached in
 * prefsByName. The instance also listens to its own file and raises the sub-tp-updated flag when
 * one key changes.
 */
package com.renretra.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renretra.util.AppUtil;
import com.renretra.util.DataUtil;
import com.renretra.util.DateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the change listener so the single instance can react to writes on the default
 * preferences file, including writes made through its own editor.
 */
public final class RenreTraPrefManager
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static boolean verbose;
    public static boolean guardToggle;
    /**
     * Filled once by the static initializer with 86 entries; every index used below must stay in
     * the range 0 to 85.
     */
    private static final String[] strings;
    /**
     * Volatile so the double-checked locking in with() never hands another thread a reference to a
     * half-built instance.
     */
    private static volatile RenreTraPrefManager instance;
    /**
     * Key names are resolved from the table once per instance; several getters and setters index
     * the table directly instead of using these fields.
     */
    private final String key;
    private final String subTpUpdated;
    private final String installTimeStamp;
    private final String cDevIdEnabled;
    private final String ecEnabled;
    private final String blip;
    private final String location;
    private final String nwPri;
    private final String idState;
    private final String trIState;
    private final String rrLastTT;
    private final String irTracked;
    private final String emd;
    private final String tt;
    private final String cl;
    private final String incentUser;
    private final String token;
    private final String fiId;
    private final String modeKey;
    private final String enc;
    private final String ir;
    private final String referrerTime;
    private final String restrictedInt;
    private final String unRestrictedDate;
    private final String ntKey;
    private final String fmKey;
    private final String dlKey;
    private final String baKey;
    private final String subTp;
    private final String mode;
    private final String prefPrefix;
    /**
     * Cache of per-id preference files; processConfig fills it, and getGPref reads it.
     * ConcurrentHashMap lets both run on different threads.
     */
    private Map<String, SharedPreferences> prefsByName;
    /**
     * A plain HashSet, filled only in the Context constructor and read afterward by isDefaultKey.
     */
    private Set<String> defaultKeys;
    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor shared by every setter, so a flush also writes any change another caller has
     * staged but not yet flushed.
     */
    private SharedPreferences.Editor editor;

    /**
     * Always ends by throwing, so no instance can be built through it; with() uses the Context
     * constructor.
     */
    private RenreTraPrefManager() {
        key = strings[80];
        subTpUpdated = strings[29];
        installTimeStamp = strings[71];
        cDevIdEnabled = strings[81];
        ecEnabled = strings[46];
        blip = strings[47];
        location = strings[62];
        nwPri = strings[42];
        idState = strings[15];
        trIState = strings[56];
        rrLastTT = strings[18];
        irTracked = strings[77];
        emd = strings[78];
        tt = strings[8];
        cl = strings[79];
        incentUser = strings[22];
        token = strings[48];
        fiId = strings[72];
        modeKey = strings[61];
        enc = strings[1];
        ir = strings[63];
        referrerTime = strings[37];
        restrictedInt = strings[5];
        unRestrictedDate = strings[83];
        ntKey = strings[67];
        fmKey = strings[31];
        dlKey = strings[21];
        baKey = strings[24];
        subTp = strings[38];
        mode = strings[65];
        prefPrefix = strings[23];
        prefsByName = new ConcurrentHashMap<String, SharedPreferences>();
        defaultKeys = new HashSet<String>();
        throw new RuntimeException(strings[49]);
    }

    private RenreTraPrefManager(Context context) {
        key = strings[80];
        subTpUpdated = strings[14];
        installTimeStamp = strings[71];
        cDevIdEnabled = strings[26];
        ecEnabled = strings[46];
        blip = strings[47];
        location = strings[62];
        nwPri = strings[12];
        idState = strings[15];
        trIState = strings[56];
        rrLastTT = strings[43];
        irTracked = strings[77];
        emd = strings[78];
        tt = strings[8];
        cl = strings[79];
        incentUser = strings[22];
        token = strings[57];
        fiId = strings[72];
        modeKey = strings[61];
        enc = strings[1];
        ir = strings[63];
        referrerTime = strings[37];
        restrictedInt = strings[2];
        unRestrictedDate = strings[83];
        ntKey = strings[67];
        fmKey = strings[31];
        dlKey = strings[21];
        baKey = strings[24];
        subTp = strings[38];
        mode = strings[65];
        prefPrefix = strings[23];
        prefsByName = new ConcurrentHashMap<String, SharedPreferences>();
        defaultKeys = new HashSet<String>();

        this.context = context;
        // The Context passed here is held for the singleton's whole lifetime, and so is the
        // default file it opens.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Registered before any write, so even the first setter call can reach
        // onSharedPreferenceChanged.
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        this.editor = prefs.edit();
        // Runs last, after every key field is set, so isDefaultKey works as soon as with()
        // returns.
        initDefaultKeys();
    }

    /**
     * Double-checked locking: only the first call's Context is used, and later calls return the
     * same instance whatever Context they pass.
     */
    public static RenreTraPrefManager with(Context context) {
        if (instance == null) {
            synchronized (RenreTraPrefManager.class) {
                if (instance == null) {
                    instance = new RenreTraPrefManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Adds 15 table entries. isDefaultKey answers from this set, which is never changed after
     * construction.
     */
    private void initDefaultKeys() {
        defaultKeys.add(strings[39]);
        defaultKeys.add(strings[64]);
        defaultKeys.add(strings[58]);
        defaultKeys.add(strings[7]);
        defaultKeys.add(strings[75]);
        defaultKeys.add(strings[17]);
        defaultKeys.add(strings[44]);
        defaultKeys.add(strings[28]);
        defaultKeys.add(strings[52]);
        defaultKeys.add(strings[27]);
        defaultKeys.add(strings[84]);
        defaultKeys.add(strings[33]);
        defaultKeys.add(strings[35]);
        defaultKeys.add(strings[6]);
        defaultKeys.add(strings[55]);
    }

    /**
     * On API 9 and later, apply() updates memory at once and writes to disk in the background;
     * older versions fall back to a blocking commit().
     */
    @SuppressWarnings("deprecation")
    private void commitEdit(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
            return;
        }
        editor.commit();
    }

    public boolean getCl() {
        return prefs.getBoolean(cl, true);
    }

    public Context getContext() {
        return context;
    }

    public boolean getDlKey() {
        return prefs.getBoolean(dlKey, false);
    }

    /**
     * Stores the enum as an int; when the key is absent, 0 is passed to EncryptorType.valueOf.
     */
    public EncryptorType getEnc() {
        return EncryptorType.valueOf(prefs.getInt(enc, 0));
    }

    public String getFIId() {
        return prefs.getString(fiId, "");
    }

    public String getFId() {
        return prefs.getString(strings[54], "");
    }

    public boolean getFmKey() {
        return prefs.getBoolean(strings[76], true);
    }

    /**
     * Checks the cache first; on a miss it opens prefPrefix + name through Context without putting
     * it into prefsByName.
     */
    public SharedPreferences getGPref(String name) {
        SharedPreferences pref = prefsByName.get(name);
        if (pref == null) {
            pref = context.getSharedPreferences(prefPrefix + name,
                    Context.MODE_PRIVATE);
        }
        return pref;
    }

    public boolean getIdState() {
        return prefs.getBoolean(idState, false);
    }

    public long getInstallTimeStamp() {
        return prefs.getLong(installTimeStamp, 0L);
    }

    /**
     * With no stored install time, this is the Date for millisecond 0.
     */
    public Date getInstalledDate() {
        return new Date(getInstallTimeStamp());
    }

    public String getIr() {
        return prefs.getString(strings[66], "");
    }

    public String getKey() {
        return prefs.getString(key, strings[19]);
    }

    /**
     * When nothing is stored, falls back to the device locale's country, uppercased.
     */
    public String getLocation() {
        return prefs.getString(strings[20], Locale.getDefault().getCountry()
                .toUpperCase());
    }

    public String getMode() {
        return prefs.getString(strings[51], "");
    }

    public boolean getNtKey() {
        return prefs.getBoolean(strings[13], false);
    }

    public String getNwPri() {
        return prefs.getString(nwPri, "");
    }

    public long getRRLastTT() {
        return prefs.getLong(rrLastTT, 0L);
    }

    public long getReferrerTime() {
        return prefs.getLong(strings[85], 0);
    }

    public int getRestrictedInt() {
        return prefs.getInt(restrictedInt, 0);
    }

    /**
     * When the key is absent, returns a synchronized wrapper around an empty set instead of null.
     */
    public Set<String> getSubTp() {
        return prefs.getStringSet(subTp,
                Collections.synchronizedSet(Collections.<String>emptySet()));
    }

    public String getToken() {
        return prefs.getString(token, "");
    }

    public boolean getTrIState() {
        return prefs.getBoolean(strings[73], false);
    }

    /**
     * Falls back to the current time when nothing is stored, so isRestricted then compares now
     * with itself.
     */
    public Date getUnRestrictedDate() {
        return new Date(prefs.getLong(strings[25],
                System.currentTimeMillis()));
    }

    /**
     * Returns false only when the stored time lies on today's calendar day and is not in the
     * future; a zero or negative stored time, an earlier day, or a later timestamp gives true.
     */
    public boolean isAvaiTrackRR() {
        long lastTime = getRRLastTT();
        boolean result = true;
        if (lastTime > 0) {
            long now = System.currentTimeMillis();
            Calendar then = Calendar.getInstance();
            then.setTime(new Date(lastTime));
            // Day key is year * 1000 + day of year. Day 45 of a year Y gives Y*1000 + 45, and
            // since day of year never passes 366, two different days never share a key.
            int day = then.get(Calendar.YEAR) * 1000 + then.get(Calendar.DAY_OF_YEAR);
            Calendar currDay = Calendar.getInstance();
            currDay.setTime(new Date(now));
            int today = currDay.get(Calendar.YEAR) * 1000 + currDay.get(Calendar.DAY_OF_YEAR);
            // already tracked on this day
            if (day == today && lastTime <= now) {
                result = false;
            }
        }
        return result;
    }

    public boolean isBlip() {
        return prefs.getBoolean(blip, false);
    }

    /**
     * If the key strings[11] is absent, asks AppUtil for the permission and stores the answer
     * under strings[53]; otherwise reads strings[53], defaulting to false. The result is true only
     * when the stored flag and the permission are both true.
     */
    public boolean isCDevIdEnabled() {
        boolean enabled = prefs.getBoolean(cDevIdEnabled, false);

        boolean hasPermission;
        if (!prefs.contains(strings[11])) {
            hasPermission = AppUtil.hasPermission(context, strings[9]);
            editor.putBoolean(strings[53], hasPermission);
            commitEdit(editor);
        } else {
            hasPermission = prefs.getBoolean(strings[53], false);
        }

        return enabled && hasPermission;
    }

    public boolean isDefaultKey(String k) {
        return defaultKeys.contains(k);
    }

    public boolean isEcEnabled() {
        return prefs.getBoolean(ecEnabled, false);
    }

    public boolean isEmd() {
        return prefs.getBoolean(strings[74], false);
    }

    /**
     * True while no install time above 0 is stored; setting that timestamp ends first-launch
     * state.
     */
    public boolean isFirstLaunch() {
        return getInstallTimeStamp() <= 0L;
    }

    /**
     * TextUtils.equals handles null. setNwPri stores trimmed lowercase text, so a name matches
     * only in that form; a null name never matches the "" default.
     */
    public boolean isGPrimary(String name) {
        return TextUtils.equals(name, getNwPri());
    }

    public boolean isIRTracked() {
        return prefs.getBoolean(irTracked, false);
    }

    /**
     * An empty stored id means false. If the named file holds no id list, the answer comes from a
     * prefix test; otherwise the id must equal one entry of the comma-separated list.
     */
    public boolean isIncentUser() {
        String incentUserId = prefs.getString(incentUser, "");
        if (TextUtils.isEmpty(incentUserId)) return false;

        String storedIds = getGPref(strings[16])
                .getString(strings[50], "");
        if (TextUtils.isEmpty(storedIds)) {
            return incentUserId.startsWith(strings[41]);
        }
        // Each entry is trimmed before comparing, so the stored list "a, b" matches the id "b".
        String[] ids = storedIds.split(",");
        try {
            for (String id : ids) {
                if (TextUtils.equals(id.trim(), incentUserId)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Covers 22:00 to 05:59 local time. Hour 21 gives false, and hours 22 and 5 give true.
     */
    public boolean isMidNight() {
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        return (hours >= 0 && hours <= 5) || hours >= 22;
    }

    /**
     * Restricted only while the day count is positive and the current time is still before the
     * stored end time.
     */
    public boolean isRestricted() {
        if (getRestrictedInt() <= 0) return false;
        long now = new Date().getTime();
        long unres = getUnRestrictedDate().getTime();
        return now < unres;
    }

    public boolean isSubTpUpdated() {
        return prefs.getBoolean(subTpUpdated, false);
    }

    public boolean isTT() {
        return prefs.getBoolean(strings[10], false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref,
                                          String key) {
        // Any key change reaches this method, but only strings[32] sets the flag. setSubTpUpdate
        // writes through the same editor and so fires this listener again for its own key.
        if (TextUtils.equals(key, strings[32]))
            setSubTpUpdate(true);
    }

    // Stores each config value with the editor method matching its type.
    public void processConfig(JSONObject jo, String id) {
        // Read once before the loop. When it is nonzero no file is created for the id, so
        // prefsByName must already hold the id or the edit() call below, which sits outside the
        // try, throws.
        int guard = RenreTra.guardFlag;
        if (jo == null) return;
        if (guard == 0) {
            if (!prefsByName.containsKey(id)) {
                prefsByName.put(id, context.getSharedPreferences(strings[30] +
                        id, Context.MODE_PRIVATE));
            }
        }
        // This local editor targets the per-id file and hides the field editor that writes to the
        // default file.
        SharedPreferences.Editor editor = prefsByName.get(id).edit();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // JSON numbers that fit an int come back as Integer, larger whole numbers as Long,
                // and fractions as Double. Double is saved with putFloat and so loses precision.
                // Nested objects and JSON null match no branch and are skipped.
                Object value = jo.get(key);
                boolean matches = value instanceof Integer;
                if (guard == 0) {
                    if (matches) {
                        editor.putInt(key, (Integer) value);
                        // Each key is flushed on its own, so keys written before a failing key
                        // stay saved.
                        commitEdit(editor);
                        continue;
                    }
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                        commitEdit(editor);
                        continue;
                    }
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                        commitEdit(editor);
                        continue;
                    }
                    if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                        commitEdit(editor);
                        continue;
                    }
                    if (value instanceof Float || value instanceof Double) {
                        editor.putFloat(key, ((Number) value).floatValue());
                        commitEdit(editor);
                        continue;
                    }
                    matches = value instanceof JSONArray;
                }
                if (matches) {
                    editor.putStringSet(key,
                            DataUtil.jsonArrayToSet((JSONArray) value));
                    commitEdit(editor);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage(), e);
            }
            // With the guard nonzero, the method returns after the first key, so at most one entry
            // is handled.
            if (guard != 0) {
                return;
            }
        }
    }

    public void setBaKey(boolean value) {
        editor.putBoolean(strings[45], value);
        commitEdit(editor);
    }

    /**
     * Reads baKey and gives false when it is absent.
     */
    public boolean setBaKey() {
        return prefs.getBoolean(baKey, false);
    }

    public void setBlipState(boolean value) {
        editor.putBoolean(strings[40], value);
        commitEdit(editor);
    }

    public void setCl(boolean value) {
        editor.putBoolean(strings[36], value);
        commitEdit(editor);
    }

    public void setDl(boolean value) {
        editor.putBoolean(strings[68], value);
        commitEdit(editor);
    }

    public void setEmd(boolean value) {
        editor.putBoolean(strings[78], value);
        commitEdit(editor);
    }

    public void setFIId(String fiid) {
        editor.putString(strings[4], fiid);
        commitEdit(editor);
    }

    public void setFmKey(boolean value) {
        editor.putBoolean(strings[31], value);
        commitEdit(editor);
    }

    public void setIdState(boolean value) {
        editor.putBoolean(strings[59], value);
        commitEdit(editor);
    }

    public void setIr(String referrer) {
        editor.putString(strings[63], referrer);
        commitEdit(editor);
    }

    public void setLocation(String countryCode) {
        // An empty code, or one equal to strings[60] after trimming and uppercasing, falls back to
        // the device country. Any other code is uppercased but not trimmed, so " us" is stored as
        // " US".
        if (TextUtils.isEmpty(countryCode)
                || TextUtils.equals(countryCode.toUpperCase().trim(),
                strings[60])) {
            editor.putString(strings[62],
                    Locale.getDefault().getCountry().toUpperCase());
        } else {
            editor.putString(strings[62], countryCode.toUpperCase());
        }
        commitEdit(editor);
    }

    public void setMode(String mode) {
        // The mode is trimmed and uppercased, so " lite " is stored as "LITE". A null mode throws
        // here.
        editor.putString(strings[65],
                mode.trim().toUpperCase());
        commitEdit(editor);
    }

    public void setNtKey(boolean value) {
        editor.putBoolean(strings[67], value);
        commitEdit(editor);
    }

    public void setNwPri(String name) {
        // Lowercasing here lets isGPrimary match: " WiFi " is stored as "wifi".
        editor.putString(strings[12],
                name.trim().toLowerCase());
        commitEdit(editor);
    }

    public void setRRLastTT(long timeMillis) {
        editor.putLong(strings[43], timeMillis);
        commitEdit(editor);
    }

    public void setRefererTime(long time) {
        editor.putLong(strings[37], time);
        commitEdit(editor);
    }

    /**
     * Negative values are ignored. The end time is the install time plus the days, or now plus the
     * days before any install time is stored; with days 0 the count stored is 0, so isRestricted
     * stays false.
     */
    public void setRestrictedInt(int days) {
        if (days < 0) return;
        long start = getInstallTimeStamp();
        if (start <= 0) {
            start = new Date().getTime();
        }
        // For example, install time T with days 3 stores T plus three days as the end and 3 as the
        // count, both in one flush.
        Date endDate = DateUtil.addDays(new Date(start), days);
        editor.putLong(strings[83],
                endDate.getTime()).putInt(strings[2], days);
        commitEdit(editor);
    }

    public void setSubTpUpdate(boolean updated) {
        editor.putBoolean(strings[14], updated);
        commitEdit(editor);
    }

    public void setTT(boolean value) {
        editor.putBoolean(strings[8], value);
        commitEdit(editor);
    }

    public void setToken(String token) {
        editor.putString(strings[57], token);
        commitEdit(editor);
    }

    public void setTrIState(boolean value) {
        editor.putBoolean(strings[56], value);
        commitEdit(editor);
    }

    public void setTrackIR(boolean value) {
        editor.putBoolean(strings[0], value);
        commitEdit(editor);
    }

    void setStoredInt(int value) {
        editor.putInt(strings[82], value);
        commitEdit(editor);
    }

    void setStoredString(String value) {
        editor.putString(strings[3], value);
        commitEdit(editor);
    }

    void setSubTp(Set<String> value) {
        // The remove and the put go into the same edit and are flushed together by one commitEdit
        // call.
        if (prefs.contains(subTp)) editor.remove(subTp);
        editor.putStringSet(subTp, value);
        commitEdit(editor);
    }

    void setCDevIdEnabled(boolean value) {
        editor.putBoolean(cDevIdEnabled, value);
        commitEdit(editor);
    }

    /**
     * Records the wall-clock time in milliseconds at the moment of the call.
     */
    void setTimestampNow() {
        editor.putLong(strings[69], System.currentTimeMillis());
        commitEdit(editor);
    }

    void setNamedString(String value) {
        editor.putString(strings[34], value);
        commitEdit(editor);
    }

    void setNamedBoolean(boolean value) {
        editor.putBoolean(strings[70], value);
        commitEdit(editor);
    }

    void setModeKey(String mode) {
        editor.putString(modeKey, mode);
        commitEdit(editor);
    }

    // Decodes the string table: each chunk is XORed with a 7-byte repeating key,
    // the char after a chunk gives the next chunk's length.
    static {
        // One slot for each table index used above, 0 through 85.
        String[] decoded = new String[86];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 14;
        int offset = -1;
        boolean secondBlock = false;
        // Every slot starts non-null, so a slot the loop never reaches still holds a String.
        java.util.Arrays.fill(decoded, "");
        // The length guard keeps substring from running on empty data; then the loop reads two
        // blocks one after the other.
        if (dataLength > 0) while (true) {
            // The +1 skips the char that held this chunk's length; for the first chunk, offset -1
            // makes start 0.
            int start = offset + 1;
            char[] chars = data.substring(start, start + chunkLength).toCharArray();
            int k = 0;
            do {
                int keyByte;
                switch (k % 7) {
                    case 0:
                        keyByte = 25;
                        break;
                    case 1:
                        keyByte = 124;
                        break;
                    case 2:
                        keyByte = 49;
                        break;
                    case 3:
                        keyByte = 7;
                        break;
                    case 4:
                        keyByte = 7;
                        break;
                    case 5:
                        keyByte = 44;
                        break;
                    default:
                        keyByte = 83;
                        break;
                }
                // Each char is XORed with the key value for position k modulo 7; k restarts at 0
                // for every chunk.
                chars[k] = (char) (keyByte ^ chars[k]);
                k++;
            } while (k < chars.length);
            // Interned so equal keys share one String instance.
            decoded[count++] = new String(chars).intern();
            offset = start + chunkLength;
            if (offset < dataLength) {
                // The char just past the chunk gives the next chunk's length as its numeric value.
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The second block starts over with chunk length 10 and offset -1, and the loop breaks
            // after it ends.
            secondBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = 10;
            offset = -1;
        }
        strings = decoded;
        // Makes sure no instance exists until with() is first called.
        instance = null;
    }
}
