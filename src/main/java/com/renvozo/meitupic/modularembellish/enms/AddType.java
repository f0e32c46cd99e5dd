package com.renvozo.meitupic.modularembellish.enms;

/** How a cutout layer changed: none, imported from a picture, added, updated or deleted. */
public enum AddType {
    NONE, IMPORT, ADD, UPDATA, DELETE
}
