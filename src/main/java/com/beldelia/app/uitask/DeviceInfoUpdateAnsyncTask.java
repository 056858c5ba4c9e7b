/*
 * Polls the latest location record for one device and feeds it to the detail screen.
 * doInBackground makes the REST call off the UI thread and publishes the result. On the UI thread,
 * onProgressUpdate passes each returned DeviceInfo to updateLastInfo and then schedules the next
 * refresh, so each run arms the next one even when no locations came back. The context must be a
 * DeviceDetailActivity for the casts to succeed.
 */
package com.beldelia.app.uitask;

import android.content.Context;
import android.os.AsyncTask;

import com.beldelia.app.rest.Session;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.DeviceDetailActivity;

public class DeviceInfoUpdateAnsyncTask extends AsyncTask<Void, BeldeLiaRest.DeviceLocationResult, Void>
{
	private String mImei;
	private Context context;
	
	public DeviceInfoUpdateAnsyncTask(Context context, String imei)
	{
		this.context = context;
		mImei = imei;
	}
	
	@Override
	protected void onProgressUpdate(BeldeLiaRest.DeviceLocationResult... values)
	{
		BeldeLiaRest.DeviceLocationResult result = values[0];
		
		if (result.locations.size() > 0)
		{
			for (BeldeLiaRest.DeviceInfo deviceInfo : result.locations)
			{
				((DeviceDetailActivity)context).updateLastInfo(deviceInfo);
			}
		}
		
		((DeviceDetailActivity)context).postUpdateRequest(Application.DEVICE_REFRESH_DELAY);
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		//loading here and send result to main ui thread
		BeldeLiaRest.DeviceLocationResult deviceLocationResult = new BeldeLiaRest().deviceLocation(Session.getToken(), mImei);
		//send value to view				
		publishProgress(deviceLocationResult);			
		return null;
	}
	
}
