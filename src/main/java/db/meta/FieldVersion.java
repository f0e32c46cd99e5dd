/*
 * Runtime-retained marker carrying a version number for a field, readable by reflection.
 */
package db.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于表字段辅助注解，标记字段版本号
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldVersion {
    // Fields without an explicit version read as 1.
    int version() default 1;
}
