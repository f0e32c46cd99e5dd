package db.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此 JSON数据对应的 SharedPreference 名称。确保SP的唯一性。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface JsonPrefs {
    /**
     * @return 对应的 首选项的名称的KEY
     */
    String spName();
    /**
     * @return JSON KEY in SP
     */
    String jsonPath() default "";

    // Retained at runtime, so this version can be read through reflection; it is 1 unless set.
    int version() default 1;
}
