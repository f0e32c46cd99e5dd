package com.renvozo.puff.uploader.library.error;

/**
 * An upload that the user cancelled.
 */
public class CancelledException extends Exception {
}
