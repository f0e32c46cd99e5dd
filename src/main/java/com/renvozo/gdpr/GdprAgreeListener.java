/*
 * Single-method callback, onAgree, taking no arguments and returning nothing.
 */
package com.renvozo.gdpr;

public interface GdprAgreeListener {
    void onAgree();
}
