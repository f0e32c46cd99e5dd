/*
 * Runtime-retained type annotation describing a table; name and simpleName are required, while
 * isMainTable defaults to false.
 */
package db.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TableMeta {
    /**
     * 是否是最外层主表
     * @return true 此类是主表
     */
    boolean isMainTable() default false;

    /**
     * 对应表的名称
     */
    String name();
    /**
     * 表名称的别名
     */
    String simpleName();

    // Defaults to 1 when a class does not set it.
    int version() default 1;
}
