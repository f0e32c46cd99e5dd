package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * A background material of the text video screen.
 */
public class TextVideoBackground extends MaterialEntity {
}
