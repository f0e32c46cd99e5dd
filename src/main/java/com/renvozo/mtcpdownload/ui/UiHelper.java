/*
 * Declares an empty final class with no members or behavior.
 */
package com.renvozo.mtcpdownload.ui;

public final class UiHelper {

}
