/*
 * Runtime-retained field annotation, so its value can be read through reflection at run time.
 */
package db.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON字段
 *
 * 用于 json 注解， 标记返回字段
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldKey {
    // Required, since it has no default.
    String value();
}
