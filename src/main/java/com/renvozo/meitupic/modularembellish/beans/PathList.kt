/*
 * Wraps a nullable list of path strings in its own named type.
 */
package com.renvozo.meitupic.modularembellish.beans

class PathList(val paths: List<String>?)
