/*
 * Activity whose only behaviour is to inflate the activity_demo layout as its content when
 * created.
 */
package com.renvozo.mtxx.img

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvozo.meitupic.modularembellish.R

class DemoActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_demo)
	}
}
