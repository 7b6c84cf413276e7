/*
 * Sends a one-off install conversion request over HTTP from a background thread. The constructor
 * runs on the caller's thread and reads the device ID, network country and operator code from the
 * telephony service. doInBackground then puts those values, a fixed pid and the URL-encoded
 * referrer into the query string of a POST with no body. It ignores the response and only logs
 * failures.
 */
package com.weltetia.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostInstallationPixelTask extends AsyncTask<Void,Void,Void>{

	private String pid = "287";
	private String deviceId;
	private String countryId;
	private String carrierId;
	private String referrer;
	
	public PostInstallationPixelTask(Context context,String referrerParam){
		//Get device ID
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, and string concatenation then puts the text "null" into the
		// tid parameter.
		deviceId = tManager.getDeviceId();
		
		//Get country ID and carrier ID
		
		countryId = tManager.getNetworkCountryIso();
		// getNetworkOperator returns the numeric operator code, which is sent as carid.
		carrierId = tManager.getNetworkOperator();
		
		referrer = referrerParam;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		 {
		      // Removes StrictMode limits for this thread on API levels above Gingerbread.
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		  }

		HttpClient hClient = new DefaultHttpClient();
		// Values are upper-cased here rather than in the constructor. A null value is left as it
		// is and becomes "null" in the URL.
		if(countryId!=null)
			countryId = countryId.toUpperCase();
		if(carrierId != null)
			carrierId = carrierId.toUpperCase();
		
		// tid joins the device ID and the country with '*'. For example, ID 123 and country "gr"
		// give tid=123*GR. Only the referrer is URL-encoded; the other values are inserted raw.
		HttpPost hPost = new HttpPost("http://conversions.minimob.com/pixel.aspx?pid="+pid+"&tid="+deviceId+"*"+countryId+"&carid="+carrierId+"&sid="+Uri.encode(referrer));
		// The logged URL leaves out tid and shows the referrer unencoded, so it differs from the
		// URL actually sent.
		Log.d("UnityWelteTia", "http://conversions.minimob.com/pixel.aspx?pid="+pid+"&carid="+carrierId+"&sid="+referrer);
		try {
			// The response is neither read nor checked, so any status code ends the task the same
			// way.
			hClient.execute(hPost);
		} catch (ClientProtocolException e) {
			Log.d("UnityWelteTia",e.toString());
		} catch (IOException e) {
			
			Log.d("UnityWelteTia",e.toString());
		}
		// Runs after a successful request and after either caught exception, releasing the
		// client's connections.
		hClient.getConnectionManager().shutdown();
		return null;		

	}
	
}
