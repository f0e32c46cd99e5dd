package com.renvozo.library.uxkit.util.codingUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose content digest {@link EssenceDigest} computes, per dimension (e.g.
 * "content"): from its {@link FieldDimensions} fields, or, for a dimension in
 * customizedDigestDimensions, from its {@link MethodDimension} method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EssenceEvaluable {
    String[] dimensions();

    String[] customizedDigestDimensions() default {};
}
