package com.renvozo.library.uxkit.util.codingUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The digest dimensions that a field of an {@link EssenceEvaluable} class counts in. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldDimensions {
    String[] dimensions();
}
