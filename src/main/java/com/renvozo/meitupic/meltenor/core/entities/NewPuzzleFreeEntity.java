package com.renvozo.meitupic.meltenor.core.entities;

/**
 * A free-layout puzzle material: a poster whose photo pieces the user places.
 */
public class NewPuzzleFreeEntity extends PosterEntity {
}
