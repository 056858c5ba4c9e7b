/*
 * Fetches one page of a server-side report and hands it to the DeviceListAnsyncTask that started
 * the paging, then starts a new task for the next page, so pages load one after another. On the UI
 * thread it first checks the shared process marker. If the marker is no longer PAGING, a newer
 * list load has begun and the result is dropped without chaining. Otherwise the chain ends on the
 * last page or on a non-OK status, restoring the scroll bookmark and scheduling the next list
 * refresh.
 */
package com.beldelia.app.uitask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.beldelia.app.rest.Session;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.MainActivity;

public class LoadDeviceListPageAnsyncTask extends AsyncTask<Void, BeldeLiaRest.DeviceListResult, Void>
{
	private Context context;
	private int page_index;
	private String report_id;
	private int page_count;
	private DeviceListAnsyncTask deviceListAnsyncTask;
	
	public LoadDeviceListPageAnsyncTask(Context 					context, 
										DeviceListAnsyncTask 		deviceListAnsyncTask, 
										int 						page_index, 
										int 						page_count, 
										String 						report_id)
	{
		this.context = context;
		this.page_index = page_index;
		this.report_id = report_id;
		this.page_count = page_count;
		
		this.deviceListAnsyncTask = deviceListAnsyncTask;
	}
	
	@Override
	protected void onProgressUpdate(BeldeLiaRest.DeviceListResult... values)
	{
		//Process result and update content here
		boolean done = false;
		// page_index is zero-based: with page_count 3 the tasks load pages 1 and 2, and page 2
		// meets 2 >= 2 and ends the chain.
		if (page_index >= page_count - 1)
		{
			done = true;
		}
		
		if (DeviceListAnsyncTask.getCurrentProcess().equals(DeviceListAnsyncTask.PROCESS_PAGING))
		{
			deviceListAnsyncTask.appendRecords(values[0]);
			if (!done && values[0].status.equals(BeldeLiaRest.DEVICE_LIST_STATUS_OK))
			{
				//continue
				LoadDeviceListPageAnsyncTask task = new LoadDeviceListPageAnsyncTask(context, deviceListAnsyncTask, page_index + 1, page_count, report_id);
				task.execute();
			}
			else
			{
				deviceListAnsyncTask.tryToJumpToBookmark();
				
				//done, end the loop, set auto update callback
				((MainActivity)context).postUpdateRequest(Application.DEVICE_LIST_REFRESH_DELAY);
			}
		}
		else
		{
			//STOP Loop paging because user start a new process.
			Log.d("PAGING", "Abort paging - user start new process");
		}
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		//loading here and send result to main ui thread
		BeldeLiaRest.DeviceListResult deviceResult = new BeldeLiaRest().getReportPart(Session.getToken(), report_id, page_index);
		
		//send value to view				
		publishProgress(deviceResult);			
		return null;
	}
}
