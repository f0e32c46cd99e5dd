/*
 * Common base for the beans: clone makes a shallow field copy through Object.clone, and toString
 * lists the fields of the runtime class by reflection.
 */
package com.renvozo.pushagent.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class BaseBean implements Serializable, Cloneable {

    @Override
    public Object clone(){
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e){
            // Because the class implements Cloneable, Object.clone does not throw here; rethrow
            // still lets the checked exception escape unwrapped with no throws clause.
            throw BaseBean.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // getDeclaredFields covers only the runtime class's own fields, static constants included,
        // and none inherited from superclasses.
        final Field[] fields = getClass().getDeclaredFields();
        for (final Field field : fields) {
            field.setAccessible(true);
            final String name = field.getName();
            try {
                final Object object = field.get(this);
                builder.append(name);
                builder.append("=");
                builder.append(object);
                builder.append("  ");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        builder.append("]");
        return builder.toString();
    }

    // rethrows the checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
