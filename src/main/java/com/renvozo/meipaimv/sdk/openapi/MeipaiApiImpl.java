/*
 * Connects the host app to the app under package com.renvozo.meipaimv. sendRequest writes a
 * BaseRequest into a Bundle, adds the caller's package, label, appId and signature hash, and
 * starts an explicit share action at that package. handleIntent accepts a returned Intent only
 * when it has a transaction and the expected package and signature extras, then rebuilds a
 * response for the handler. Both run checkValid first, and a failure there is logged and sent to
 * the optional error callback.
 */
package com.renvozo.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.meipaimv.sdk.modelbase.BaseRequest;
import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageResponse;

import app.util2.Logger2;
import app.util2.SignatureChecker;

public class MeipaiApiImpl implements IMeipaiAPI {

	/**
	 * Kept as the application context, so the instance does not hold on to whichever Activity or
	 * other Context was passed in.
	 */
	private Context context;

	/**
	 * May stay null; callErrorBack then does nothing.
	 */
	private IErrrorCallback errorCallback;
	
	private String appId;

	private boolean checkSignature = false;

	public MeipaiApiImpl(Context context, String appId,boolean checkSignature) {
		this.context = context.getApplicationContext();
		this.appId = appId;
		this.checkSignature = checkSignature;
	}
	
	private void callErrorBack(String errorMsg) {
		if (errorCallback != null)
			errorCallback.errorCall(errorMsg);
	}

	/**
	 * Returns true or throws MeipaiSdkException, never false; callers catch the exception instead
	 * of testing the result.
	 */
	private boolean checkValid() {

		if (!isMeipaiAppInstalled()) {
			throw new MeipaiSdkException("meipai is not installed or signature is incorrect");
		}

		return true;

	}
	
	
	private final static String getAppName(Context context){
		
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		
		return (String) packageManager.getApplicationLabel(applicationInfo);
		
	}

	@Override
	public boolean handleIntent(Intent intent, IMeipaiAPIEventHandler handler) {

		if (null != intent) {
			int commandType;
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				// Bundle.getInt gives 0 when the key is missing, which later falls to the default
				// case and returns false.
				commandType = bundle.getInt("mp_command_type");

				String transation = bundle.getString("mp_transaction");

				String packageName = bundle.getString("mp_package_name");
				String signature = bundle.getString("mp_signature");

				if (TextUtils.isEmpty(transation)) {
					return false;
				} else {
					// Missing keys give null, which fails both equals checks, so the reply is
					// rejected.
					if ("com.renvozo.meipaimv".equals(packageName) && "8e1d5ad9ea79e1b3068afa19c8e07ebe".equals(signature)) {
						
					} else{
						return false;
					}
					
				}
			} else {

				return false;
			}

			try {

				checkValid();

				BaseResponse baseResposne;

				Bundle bundleIntent = intent.getExtras();
				// Only type 1 maps to a response class; for example, a missing type read as 0
				// returns false before the handler sees anything.
				switch (commandType) {
				// response to a message sent to Meipai
				case 1:
					baseResposne = new MeipaiSendMessageResponse();
					break;
				default:
					return false;
				}
				baseResposne.fromBundle(bundleIntent);
				if (null != handler) {
					handler.onResponse(baseResposne);
				}
				return true;

			} catch (MeipaiSdkException e) {
				Logger2.logError(e.getMessage());
				callErrorBack(e.getMessage());
			}

		}
		return false;
	}

	@Override
	public boolean isMeipaiAppInstalled() {
		try {
			// GET_SIGNATURES fills info.signatures for the check below; an absent package throws
			// NameNotFoundException and ends in false.
			PackageInfo info = context.getPackageManager().getPackageInfo("com.renvozo.meipaimv", PackageManager.GET_SIGNATURES);
			if (info == null) {
				Logger2.logError("isMeipaiAppInstalled install false");
				return false;
			} else {
				boolean valid = SignatureChecker.verifySignature(context, info.signatures,checkSignature);
				if (!valid) {
					Logger2.logError("isMeipaiAppInstalled -- checkSignature is invalid");
					return valid;
				}
				return valid;
			}
		} catch (PackageManager.NameNotFoundException ex) {

		}
		return false;
	}

	@Override
	public boolean sendRequest(Activity activity, BaseRequest request) {

		// Failing checkArgs returns false without reaching the error callback.
		if (activity != null && null != request && request.checkArgs()) {

			try {

				checkValid();

			} catch (MeipaiSdkException e) {
				Logger2.logError(e.getMessage());
				callErrorBack(e.getMessage());
				return false;
			}

			Bundle data = new Bundle();
			// The request writes first, so any of its keys that match the SDK keys below are
			// overwritten.
			request.toBundle(data);

			Intent intent = new Intent();
			data.putString("3trd_package_name", activity.getApplicationContext().getPackageName());
			data.putString("3trd_app_name", getAppName(activity));
			data.putString("3trd_app_key", appId);
			data.putString("meipai_sdk_version_name", "1.5.0");
			data.putInt("meipai_sdk_version_code", 150);
			data.putString("3trd_keystore_signature", SignatureChecker.getSignatureHash(activity));
			
			intent.setAction("com.renvozo.mp.sdk.action.ACTION_SHARE");
			// Limits delivery to that app; if no activity matches, startActivity throws, and false
			// is returned without the error callback.
			intent.setPackage("com.renvozo.meipaimv");
			intent.putExtras(data);
			
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {

				Logger2.logError(e.getMessage());

				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public void setIErrorCallbackInterface(IErrrorCallback callback) {
		errorCallback = callback;
	}

	@Override
	public String getMeipaiAppInstallUrl() {
		return null;
	}
}
