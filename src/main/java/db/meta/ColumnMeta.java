package db.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表字段
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ColumnMeta {
    /**
     * 数据库字段
     */
    String columnName();

    /**
     * 默认为false
     *
     * @return true 主键
     */
    boolean primaryKey() default false;

    /**
     * 字段默认值，默认为空字符串
     **/
    String defaultValue() default "";

    /**
     * 默认为false
     */
    boolean extraInfo() default false;

    /**
     * 额外的查询参数，默认为空字符串
     */
    String extraSelectArgs() default "";

    /**
     * 接口名称，默认为空字符串
     */
    String interfaceName() default "";

    /**
     * 版本号
     * @return int version
     */
    int version() default 1;
}
