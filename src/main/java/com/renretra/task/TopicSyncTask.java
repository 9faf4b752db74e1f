/*
 * Gathers app and device details, combines them with key-value pairs parsed from a string kept in
 * RenreTraPrefManager, and posts the result to RenreTra.configUrl. doTask builds the payload and
 * may subscribe message topics named in the parsed pairs. It then turns the payload into bytes
 * with DataUtil, encrypts them with the stored key and sends them asynchronously, with this object
 * as the listener. onResponse records the current time in the preferences only when the server's
 * JSON reports success; onError and every failure inside doTask are only logged. The context,
 * preference manager and key set in the constructor are shared by all these steps.
 */
package com.renretra.task;

import android.content.Context;
import android.os.Bundle;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraInstance;
import com.renretra.core.RenreTraPrefManager;
import com.renretra.core.Crypto;
import com.renretra.core.Logger;
import com.renretra.util.AppUtil;
import com.renretra.util.DataUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import okhttp3.Response;

import org.json.JSONObject;

final class TopicSyncTask implements OkHttpResponseListener, AbstractTask {

    /**
     * Table of strings looked up by index in doTask and onResponse, filled once when the class
     * loads.
     */
    private static final String[] strings;

    // Each packed block holds length-prefixed segments; the first segment's length is implicit.
    static {
        // Room for twelve entries, so the packed blocks together must not hold more segments than
        // that or the index runs past the array; any slot with no segment keeps the empty default
        // set by the fill below.
        String[] decoded = new String[12];
        int count = 0;
        java.util.Arrays.fill(decoded, "");
        for (String packed : new String[] {"", ""}) {
            if (packed.isEmpty()) continue;
            int segmentLength = 4;
            int start = 0;
            while (true) {
                decoded[count++] = decode(packed.substring(start, start + segmentLength));
                int next = start + segmentLength;
                if (next >= packed.length()) {
                    break;
                }
                // After each segment, one char gives the next segment's length as its numeric
                // value: for a 4-char segment at 0..3 followed by a char with code 6, the next
                // segment is chars 5..10, because start skips past the length char.
                segmentLength = packed.charAt(next);
                start = next + 1;
            }
        }
        strings = decoded;
    }
    
    private Context context;
    
    private RenreTraPrefManager prefManager;
    
    private String devKey = "";

    public TopicSyncTask(Context context) {
        this.context = context;

        this.prefManager = RenreTraPrefManager.with(this.context);

        // The key is read once here, so a key changed later in the preferences is not seen by this
        // instance.
        this.devKey = this.prefManager.getKey();
    }

    /**
     * Reverses the table's masking by XOR-ing each char with one of seven fixed keys chosen by
     * position modulo 7, so position 7 reuses the key of position 0; applying it twice gives back
     * the input. Interning lets equal entries share one instance.
     */
    private static String decode(String segment) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 31;
                    break;
                case 4:
                    key = 73;
                    break;
                case 5:
                    key = 94;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }
    
    @Override
    public String api() {
        return RenreTra.configUrl;
    }

    @Override
    public String devKey() {
        return this.devKey;
    }

    @Override
    public void doTask(Bundle extras) {
        // The shared flag is sampled once, so the whole run sees one value; when it is set, topic
        // subscription is skipped but the request is still sent.
        boolean bypass = BaseTimerTask.skipChecks;

        String ir = this.prefManager.getIr();

        try
        {            
            // The stored string is URL-decoded with the charset named in the table and then split
            // into pairs; an unknown charset or any later failure jumps to the catch, so nothing
            // is sent.
            Map params = parseParams(URLDecoder.decode(ir, strings[5]));
            
            JSONObject referrerData = new JSONObject(params);
            
            JSONObject data = RenreTraInstance.with(context).uuid();

            // App fields are added on top of whatever uuid() returns before this object is merged
            // with the parsed pairs.
            data.put(strings[1], context.getPackageName());
            data.put(strings[8], AppUtil.getVersionCode(context));
            data.put(strings[4], AppUtil.getVersionName(context));
            data.put(strings[3], AppUtil.getInstallSource(context));
            data.put(strings[10], Locale.getDefault().toString());
            
            boolean hasKey = referrerData.has(strings[9]);
            
            // Subscription needs the flag cleared and the checked key present; getString below
            // throws if the key it reads is absent, which ends the run in the catch before any
            // request is made.
            if(!bypass && hasKey) {
                String topics = referrerData.getString(strings[7]);
                
                // A single name such as "news" is subscribed through FirebaseMessaging and
                // recorded via subcribeMessageTopics; "news,sports" is split into two names that
                // are passed to subcribeMessageTopics.
                if(!topics.contains(",")) {
                    FirebaseMessaging.getInstance().subscribeToTopic(topics);
                    
                    RenreTra.get().subcribeMessageTopics(Arrays.asList(topics));
                }
                else {
                    String [] topicNames = topics.split(",");
                    
                    RenreTra.get().subcribeMessageTopics(Arrays.asList(topicNames));
                }
            }

            // Device data goes first and the parsed pairs second, in the order DataUtil.merge
            // receives them.
            JSONObject[] parts = new JSONObject[2];
            parts[0] = data;
            parts[1] = referrerData;
            
            JSONObject merged = DataUtil.merge(parts);

            byte[] compressed = DataUtil.json2ByteArr(merged);

            // The bytes are encrypted with the same key that is sent as a header in the request
            // below.
            byte[] encrypted = Crypto.encrypt(compressed, this.devKey);

            ANRequest request = AndroidNetworking.post(this.api())
                    .addHeaders(strings[6], this.devKey())
                    .addQueryParameter(strings[2], strings[11])
                    .setPriority(Priority.HIGH)
                    .addByteBody(encrypted)
                    .build();

            // Returns at once; the outcome arrives later through onResponse or onError on this
            // same object.
            request.getAsOkHttpResponse(this);
        }
        catch (Exception ex)
        {
            Logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses that are not successful are dropped without logging; only a successful body is
        // read and parsed.
        if(response.isSuccessful()) {
            try {
                String result = response.body().string();
                
                JSONObject object = new JSONObject(result);
                
                // getBoolean throws if the field is missing or not a boolean; that is logged and
                // leaves the stored time unchanged.
                boolean status = object.getBoolean(strings[0]);
                
                if(status) {
                    this.prefManager.setRRLastTT(System.currentTimeMillis());
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onError(ANError anError) {
        Logger.printANError(anError);
    }
    
    /**
     * Splits on '&' and then on '=', keeping the first two pieces: "a=1&b=2" gives {a=1, b=2} in
     * input order, and "a=1=2" keeps only 1. A token with no value, such as "c" or "c=", makes
     * split[1] throw, so it is logged and skipped. A repeated key takes the later value but keeps
     * its first position. Empty input yields an empty map.
     */
    private Map parseParams(String params) {
        Map result = new LinkedHashMap();
        StringTokenizer st = new StringTokenizer(params, "&");
        while (st.hasMoreTokens()) {
            try {
                String[] split = st.nextToken().split("=");
                result.put(split[0], split[1]);
            } catch (Exception e) {
                Logger.error(e.getMessage(), e);
            }
        }
        return result;
    }
}
