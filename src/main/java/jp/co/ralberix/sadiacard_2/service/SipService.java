package jp.co.ralberix.sadiacard_2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the app's SIP service: the SIP stack itself is not part of this project.
 * It only lets CardInfoPrefs name and start the service.
 */
public class SipService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
