package com.renvozo.meitupic.meltenor.core.entities;

/**
 * A poster puzzle material of the puzzle screens.
 */
public class NewPuzzlePosterEntity extends PosterEntity {
}
