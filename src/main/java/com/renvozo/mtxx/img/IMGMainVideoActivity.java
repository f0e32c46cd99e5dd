/*
 * Web view activity that shows its own layout and turns off the base class's automatic closing.
 */
package com.renvozo.mtxx.img;

import android.os.Bundle;

import com.renvozo.meitupic.framework.web.AbsOperateWebviewActivity;
import com.renvozo.meitupic.modularembellish.R;

public class IMGMainVideoActivity extends AbsOperateWebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imgmain_video);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false ;
    }
}
