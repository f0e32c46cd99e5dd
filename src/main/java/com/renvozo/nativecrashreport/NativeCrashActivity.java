package com.renvozo.nativecrashreport;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows the native crash found at start (the intent's NativeError): its message and native
 * frames.
 */
public class NativeCrashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeError error = (NativeError) getIntent().getSerializableExtra(NativeCrashHandler.INTENT_EXTRA_NAME);
        TextView text = new TextView(this);
        text.setText(error == null ? "" : Log.getStackTraceString(error));
        setContentView(text);
    }
}
