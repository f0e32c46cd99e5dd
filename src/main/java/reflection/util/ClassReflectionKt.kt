/*
 * Extension functions that get a KClass's Java class by casting it to
 * ClassBasedDeclarationContainer. The second function also replaces primitive classes with their
 * boxed types.
 */
package reflection.util

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
    val jClass = (this as ClassBasedDeclarationContainer).jClass
    return jClass as Class<T>
}

@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun <T : Any> KClass<T>.toWrapperClass(): Class<T> {
    val jClass = (this as ClassBasedDeclarationContainer).jClass
    // Non-primitive classes come back unchanged; Int::class gives the primitive int class here, so
    // it falls through to the mapping below and becomes java.lang.Integer.
    if (!jClass.isPrimitive) {
        return jClass as Class<T>
    }
    // Map a primitive class to its boxed counterpart
    return when (jClass.name) {
        "int" -> Int::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "boolean" -> Boolean::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "void" -> Void::class.java
        else -> jClass
    } as Class<T>
}
