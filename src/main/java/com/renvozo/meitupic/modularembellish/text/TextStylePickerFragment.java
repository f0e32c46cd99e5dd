package com.renvozo.meitupic.modularembellish.text;

/**
 * The style panel of the video text editor: the text style menu (colour, stroke, shadow,
 * alignment, alpha) for a piece of video text.
 */
public class TextStylePickerFragment extends TextStyleMenuFragment {
}
