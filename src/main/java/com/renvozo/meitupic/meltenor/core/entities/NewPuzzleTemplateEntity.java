package com.renvozo.meitupic.meltenor.core.entities;

/**
 * A template puzzle material: a poster with a fixed grid of photo pieces.
 */
public class NewPuzzleTemplateEntity extends PosterEntity {
}
