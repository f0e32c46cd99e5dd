package com.renvozo.meitupic.framework.web;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's home screen. The web commands that route into the app never finish it,
 * and recreate it when its main fragment (tag "MainFragment") is gone.
 */
public abstract class AbsMainActivity extends AppCompatActivity {
}
