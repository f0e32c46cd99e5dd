/*
 * Receives a share result through an intent, hands it to the SDK API client, logs the response
 * code, and finishes immediately. onCreate creates the client and handles the launching intent.
 * onNewIntent reuses that client for later intents and skips them if creation failed. Exceptions
 * on either path are recorded rather than thrown.
 */
package com.mt.mtxx.mtxx.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;
import com.renvozo.meipaimv.sdk.openapi.IMeipaiAPI;
import com.renvozo.meipaimv.sdk.openapi.IMeipaiAPIEventHandler;
import com.renvozo.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.renvozo.pug.core.PugLog;

import logging.Logger2;

public class ShareToMeipaiResponseActivity extends Activity {
	private static final String logTag = ShareToMeipaiResponseActivity.class.getSimpleName();
	private IMeipaiAPI meipaiApi;
	private IMeipaiAPIEventHandler responseHandler = new IMeipaiAPIEventHandler() {

		@Override
		public void onResponse(BaseResponse resp) {
			// Error codes not listed leave message null, so a null message is logged.
			String message = null;
			// Each known code is logged by name twice: once bare, and once with resp.errStr in the
			// final log line.
			switch (resp.errCode) {
			case 0:
				message = "onResponse ERR_OK " + resp.errStr;
				Logger2.debug(logTag, "onResponse ERR_OK");
				break;
			case -2:
				message = "onResponse ERR_USER_CANCEL " + resp.errStr;
				Logger2.debug(logTag, "onResponse ERR_USER_CANCEL");
				break;
			case -3:
				message = "onResponse ERR_SENT_FAILED " + resp.errStr;
				Logger2.debug(logTag, "onResponse ERR_SENT_FAILED");
				break;
			case -4:
				Logger2.debug(logTag, "onResponse ERR_AUTH_DENIED");
				message = "onResponse ERR_AUTH_DENIED " + resp.errStr;
				break;
			case -5:
				Logger2.debug(logTag, "onResponse ERR_UNSUPPORT");
				message = "onResponse ERR_UNSUPPORT " + resp.errStr;
				break;
			default:
				break;
			}
			Logger2.debug(logTag, message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			meipaiApi = MeipaiAPIFactory.createMeipaiApi(this, "YOUR_MEIPAI_APP_KEY");
			meipaiApi.handleIntent(getIntent(), responseHandler);
		} catch (Exception e) {
			PugLog.recordThrowable(logTag, e);
		}
		// finish runs even after an exception, so this activity never stays on screen.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			if (meipaiApi != null) {
				meipaiApi.handleIntent(intent, responseHandler);
			}
		} catch (Exception e) {
			PugLog.recordThrowable(logTag, e);
		}
		finish();
	}

}
