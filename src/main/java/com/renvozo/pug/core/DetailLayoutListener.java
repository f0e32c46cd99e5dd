package com.renvozo.pug.core;

/**
 * The settings that the log manager starts with (b_2 is one).
 */
public interface DetailLayoutListener {

    /** The folder, under the app's files, that recorded lines go to; null records none. */
    String getLogDirectory();
}
