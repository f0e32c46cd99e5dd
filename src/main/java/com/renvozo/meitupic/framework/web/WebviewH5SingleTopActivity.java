package com.renvozo.meitupic.framework.web;

/**
 * The H5 page screen declared with launch mode singleTop, so that opening it again while it is on
 * top hands the new intent to the open screen.
 */
public class WebviewH5SingleTopActivity extends WebviewH5Activity {
}
