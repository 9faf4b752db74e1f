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
import com.renretra.util.DataUtil;

import okhttp3.Response;

import org.json.JSONObject;

final class IdentityTask implements OkHttpResponseListener, AbstractTask 
{
	private Context context;
	
	private RenreTraPrefManager prefManager;
	
	public IdentityTask(Context context)
	{
		this.context = context;
		
		prefManager = RenreTraPrefManager.with(context);
	}
	
	@Override
	public String api()
	{
		return RenreTra.prefsName;
	}
	
	@Override
	public String devKey() 
	{
		return prefManager.getKey();
	}
	
	@Override
	public void doTask(Bundle bundle) 
	{
		final boolean skipChecks = BaseTimerTask.skipChecks;
		
		try
		{
			if(!skipChecks && prefManager.getIdState())
			{
				Logger.info(strings[6]);
				return;
			}
			
			final RenreTraInstance instanceObj = RenreTraInstance.with(context);
			
			final byte[] encryptedBody = Crypto.encrypt(DataUtil.json2ByteArr(DataUtil.merge(instanceObj.uuid(), instanceObj.instance())), devKey());
		
			final ANRequest.PostRequestBuilder builder = AndroidNetworking.post(api())
											.addHeaders(strings[2], devKey())
											.setPriority(Priority.HIGH)
											.addByteBody(encryptedBody);
			
			if(!skipChecks)
			{
				if(RenreTra.IN_TESTING_MODE)
					builder.addHeaders(strings[5], strings[1]);
				
				builder.build().getAsOkHttpResponse(this);
			}
		}
		catch(Exception e)
		{
			Logger.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void onResponse(Response response) 
	{
		final boolean skipChecks = BaseTimerTask.skipChecks;
		
		if(!skipChecks)
		{
			if(response.code() == 200)
				prefManager.setIdState(true);
		}
		
		try
		{
			final JSONObject objResp;
			
			final byte[] respByteArr = Crypto.decrypt(response.body().bytes(), devKey());
		
			if(!skipChecks && respByteArr == null)
				return;
				
			if(respByteArr.length != 0)
				objResp = new JSONObject(new String(respByteArr));
			else
				return;
		
			prefManager.setIdState(true);
		
			prefManager.setEmd(objResp.optBoolean(strings[3], false));
		
			prefManager.setTT(objResp.optBoolean(strings[0], false));
			
			prefManager.setBlipState(objResp.optBoolean(strings[4], false));
		}
		catch(Exception e)
		{
			Logger.error(e.getMessage(), e);
			
			prefManager.setIdState(false);
		}
	}
	
	@Override
    public void onError(ANError anError) 
    {
		Logger.printANError(anError);
		
		prefManager.setIdState(false);
    }
	
	private static final String strings[];
	
	// Decodes the string table from its length-prefixed, XOR-masked pools
	static
	{
		final String[] decoded = new String[7];
		int count = 0;
		String pool = "";
		int poolLength = "".length();
		char chunkLength = '\u0002';
		int pos = -1;
		boolean lastPool = false;
		java.util.Arrays.fill(decoded, "");
		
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
						mask = 92;
						break;
					case 1:
						mask = 23;
						break;
					case 2:
						mask = 43;
						break;
					case 3:
						mask = 38;
						break;
					case 4:
						mask = 119;
						break;
					case 5:
						mask = 11;
						break;
					default:
						mask = 6;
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
			chunkLength = '\r';
			pos = -1;
		}
		
		strings = decoded;
	}
}
