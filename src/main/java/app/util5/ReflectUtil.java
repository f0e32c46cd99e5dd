/*
 * Finds fields and methods by name on an object's class or its superclasses, and calls methods
 * reflectively. invokeMethod returns a private sentinel object when no method matches. This keeps
 * "not found" apart from a null result or a failed call, and callers test for it with isAbsent.
 */
package app.util5;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

	private static class Sentinel {
	}

	private static final Sentinel ABSENT = new Sentinel();

	public static Field findField(Object target, String name) {
		Class<?> clazz = target.getClass();
		Field field = null;
		// The walk starts at the runtime class and stops before Object, so members declared only
		// on Object are never found. The result is null if nothing matches.
		while (clazz != Object.class) {
			try {
				field = clazz.getDeclaredField(name);
			} catch (Exception e) {
				clazz = clazz.getSuperclass();
				continue;
			}
			break;
		}
		return field;
	}

	public static Method findMethod(Object target, String name, Class<?>... paramTypes) {
		Class<?> clazz = target.getClass();
		Method m = null;
		// Parameter types must match the declaration exactly. The first class up the hierarchy
		// that declares a match wins.
		while (clazz != Object.class) {
			try {
				m = clazz.getDeclaredMethod(name, paramTypes);
			} catch (Exception e) {
				clazz = clazz.getSuperclass();
				continue;
			}
			break;
		}
		return m;
	}

	public static Object invokeMethod(Object target, String name, Class<?>[] paramTypes, Object[] params) {
		Method m = findMethod(target, name, paramTypes);
		if (m == null) {
			return ABSENT;
		}
		try {
			// Makes private and protected methods callable. Invocation errors are printed and give
			// null, the same as a method that returns null.
			m.setAccessible(true);
			return m.invoke(target, params);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isAbsent(Object object) {
		return ABSENT == object;
	}
}
