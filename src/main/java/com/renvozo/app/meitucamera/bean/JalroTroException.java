/*
 * An empty IOException subtype, so any IOException handler also catches it.
 */
package com.renvozo.app.meitucamera.bean;

import java.io.IOException;

public class JalroTroException extends IOException {
}
