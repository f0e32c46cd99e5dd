/*
 * Final class with no members, so it holds nothing and cannot be subclassed.
 */
package com.renvozo.mtxx.img;

public final class ImgConstants {
}
