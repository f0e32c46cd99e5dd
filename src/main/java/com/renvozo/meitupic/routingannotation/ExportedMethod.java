package com.renvozo.meitupic.routingannotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method that a module exports to the others' routing. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ExportedMethod {
}
