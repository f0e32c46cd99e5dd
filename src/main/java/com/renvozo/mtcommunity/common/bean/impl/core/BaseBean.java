/*
 * Base for the app's beans, giving them Java serialization, a shallow clone that throws no checked
 * exception, and a reflective toString. toString prints each field declared directly on the
 * runtime class as name=value.
 */
package com.renvozo.mtcommunity.common.bean.impl.core;

import java.io.Serializable;
import java.lang.reflect.Field;

public class BaseBean implements Serializable,Cloneable {
    @Override
    public Object clone(){
        try {
            // Every subclass inherits Cloneable, so Object.clone succeeds here and makes a shallow
            // copy in which fields referring to objects share them with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw sneakyThrow(e);
        }
    }
    @Override
    public String toString(){
        final StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        Class clazz = getClass();
        // getDeclaredFields returns only the runtime class's own fields, static ones included, in
        // no fixed order, so inherited fields are left out, and for a ResponseBean the output also
        // lists constants such as RET_SUCCESS=0.
        Field[] fields = clazz.getDeclaredFields();
        for(int i= 0 ; i<fields.length ; i++){
            Field f = fields[i];
            f.setAccessible(true);
            String name = f.getName();
            try {
                Object aMValue = f.get(this);
                buffer.append(name+"="+aMValue+"  ");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is rethrown as it
        // is, and the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
