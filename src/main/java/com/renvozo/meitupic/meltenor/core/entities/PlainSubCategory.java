/*
 * Keeps every inherited insertion rule of InsertPositionSubCategory unchanged.
 */
package com.renvozo.meitupic.meltenor.core.entities;

public class PlainSubCategory extends InsertPositionSubCategory {
}
