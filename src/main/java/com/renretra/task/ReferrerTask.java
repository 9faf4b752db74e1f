/*
 * Sends an install referrer string to the configuration endpoint and stores the server's reply
 * flags in preferences. doTask takes the referrer from the bundle (or, unless skipChecks is set, a
 * stored fallback), URL-decodes it, parses its query pairs, merges them with device and app
 * details, encrypts the result with the developer key and posts it. onResponse then reads an
 * integer from the reply to update tracking state. If any preparation step throws, the raw
 * referrer is encrypted instead and a different header value marks that body.
 */
package com.renretra.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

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

final class ReferrerTask implements OkHttpResponseListener, AbstractTask 
{
	private Context context;
	
	/**
	 * Read once in the constructor, so later key changes in preferences do not reach this
	 * instance.
	 */
	private String key = "";
	
	private RenreTraPrefManager prefManager;
	
	public ReferrerTask(Context context)
	{
		this.context = context;
		
		prefManager = RenreTraPrefManager.with(this.context);
		
		key = prefManager.getKey();
	}
	
	@Override
	public String api() 
	{
		return RenreTra.configUrl;
	}
	
	@Override
	public String devKey() 
	{
		return key;
	}
	
	@Override
	public void doTask(Bundle bundle)
	{	
		final boolean skipChecks = BaseTimerTask.skipChecks;
		
		if(!skipChecks && bundle == null)
		{
			Logger.error(strings[17]);
			return;
		}
	
		String referrer = bundle.getString(strings[7]);
		
		boolean referrerNull;
		
		referrerNull = TextUtils.isEmpty(referrer);
		
		if(!skipChecks)
		{
			// A missing bundle referrer falls back to the stored one before the emptiness test
			// below.
			referrer = referrerNull ? prefManager.getIr() : referrer;
		
			referrerNull = TextUtils.isEmpty(referrer);
		}
		
		if(referrerNull)
		{
			Logger.error(strings[10]);
			
			return;
		}
		
		// Recorded before the request is built, so the time is stored even when the send later
		// fails.
		prefManager.setRefererTime(System.currentTimeMillis());
		
		byte[] requestBody;
		// This header value travels with the parsed-JSON body; the catch block swaps it so the
		// server can tell which body format arrived.
		String requestHeaderValue = strings[13];
		
		try
		{
			final String decodedReferrer = URLDecoder.decode(referrer, strings[6]);
			
			final Map<String, String> referrerMap = parseParams(decodedReferrer);
			
			final JSONObject referrerJsonObj = new JSONObject(referrerMap);
			
			final JSONObject systemJsonObj = RenreTraInstance.with(context).uuid();
			
			systemJsonObj.put(strings[14], context.getPackageName());
			
			systemJsonObj.put(strings[0], AppUtil.getVersionCode(context));
		
			systemJsonObj.put(strings[9], AppUtil.getVersionName(context));
			
			systemJsonObj.put(strings[18], AppUtil.getInstallSource(context));
		
			systemJsonObj.put(strings[4], Locale.getDefault().toString());
			
			final boolean notificationJSONPresent = referrerJsonObj.has(strings[12]);
			
			if(!skipChecks && notificationJSONPresent)
			{
				// getString throws if this key is absent even though the key tested above exists,
				// which moves the whole request to the raw-referrer fallback.
				final String topics = referrerJsonObj.getString(strings[5]);
				
				// A single topic is also subscribed through FirebaseMessaging; a comma list is
				// only split and handed to subcribeMessageTopics.
				if(!topics.contains(","))
				{
					FirebaseMessaging.getInstance().subscribeToTopic(topics);
					
					RenreTra.get().subcribeMessageTopics(Arrays.asList(topics));
				}
				else 
				{
					final String[] topicsArr = topics.split(",");
					
					RenreTra.get().subcribeMessageTopics(Arrays.asList(topicsArr));
				}
			}
			
			final JSONObject[] parts = new JSONObject[2];
			
			parts[0] = systemJsonObj;
			
			parts[1] = referrerJsonObj;
			
			requestBody = Crypto.encrypt(DataUtil.json2ByteArr(DataUtil.merge(parts)), devKey());
		}
		catch(Exception e)
		{
			requestHeaderValue = strings[1];
			
			// Fallback body: the undecoded referrer, encrypted as-is.
			requestBody = encrypt(referrer);
			
			Logger.error(e.getMessage(), e);
		}
		
		final ANRequest.PostRequestBuilder builder = AndroidNetworking.post(api());
		
		builder.addHeaders(strings[16], devKey())
				.addHeaders(strings[11], requestHeaderValue)	
				.addQueryParameter(strings[8], strings[19])
				.addQueryParameter(strings[2], strings[15])
				.setPriority(Priority.HIGH)
				.addByteBody(requestBody)
				.build()
				.getAsOkHttpResponse(this);		
	}
	
	@Override
	public void onResponse(Response response) 
	{
		// Non-2xx replies are ignored, leaving stored state unchanged.
		if(response.isSuccessful())
		{
			try
			{
				final String serverRespJson = response.body().string();
			
				final int rrIdentifier = new JSONObject(serverRespJson).getInt(strings[3]);
			
				// Example: 1 only enables referrer tracking; 2 or more also stores the current
				// time.
				if(rrIdentifier > 0)
				{
					prefManager.setTrackIR(true);
				
					if(rrIdentifier >= 2)
						prefManager.setRRLastTT(System.currentTimeMillis());
				}
			}
			catch(Exception e)
			{
				Logger.error(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void onError(ANError anError) 
	{
		
	}
	
	/**
	 * Returns an empty array instead of throwing when encryption fails, so the request can still
	 * be sent.
	 */
	private byte[] encrypt(String referrer)
	{
		byte[] encryptedRefererBytes = "".getBytes();
		
		try 
		{
			encryptedRefererBytes = Crypto.encrypt(referrer.getBytes(), key);
		} 
		catch (Exception e) 
		{
			Logger.error(e.getMessage(), e);
		} 
		
		return encryptedRefererBytes;
		
	}
	
	/**
	 * Splits on '&', then on '='. "a=1&b&a=2" gives {a=2}: "b" throws at sequence[1] and is logged
	 * and skipped, and the later "a" replaces the earlier value but keeps its first position.
	 * Anything after a second '=' is dropped.
	 */
	private Map parseParams(String referer)
	{
		final Map refererParams = new LinkedHashMap();
		
		final StringTokenizer tokens = new StringTokenizer(referer, "&");
		
		while(tokens.hasMoreTokens())
		{
			try {
				
				final String[] sequence = tokens.nextToken().split("=");
				
				refererParams.put(sequence[0], sequence[1]);
			} catch (Exception e) 
			{
				Logger.error(e.getMessage(), e);
			}	
		}
		
		return refererParams;		
	}
	
	private static final String strings[];
	
	// Decodes the string table from its length-prefixed, XOR-masked pools
	static
	{
		final String[] decoded = new String[20];
		int count = 0;
		String pool = "";
		int poolLength = "".length();
		char chunkLength = '\u0011';
		int pos = -1;
		boolean lastPool = false;
		java.util.Arrays.fill(decoded, "");
		
		// Each chunk's length is the character right after the previous chunk; masks cycle through
		// seven values by position. After the first pool runs out, a second pool is read with its
		// own starting length, then the loop ends.
		if(poolLength > 0) while(true)
		{
			final int start = pos + 1;
			
			final char[] chars = pool.substring(start, start + chunkLength).toCharArray();
			
			int index = 0;
			
			do
			{
				final int mask;
				
				switch(index % 7)
				{
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 28;
						break;
					case 3:
						mask = 58;
						break;
					case 4:
						mask = 44;
						break;
					case 5:
						mask = 84;
						break;
					default:
						mask = 121;
						break;
				}
				
				chars[index] = (char) (mask ^ chars[index]);
				
				index++;
			}
			while(index < chars.length);
			
			decoded[count++] = new String(chars).intern();
			
			pos = start + chunkLength;
			
			if(pos < poolLength)
			{
				chunkLength = pool.charAt(pos);
				continue;
			}
			
			if(lastPool)
				break;
			
			lastPool = true;
			pool = "";
			poolLength = "".length();
			chunkLength = '\n';
			pos = -1;
		}
		
		strings = decoded;
	}
}
