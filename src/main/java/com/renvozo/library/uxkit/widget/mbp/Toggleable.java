package com.renvozo.library.uxkit.widget.mbp;

import android.graphics.drawable.Animatable;

/** A progress drawable whose animation is started and stopped with its bar. */
public interface Toggleable extends Animatable {
}
