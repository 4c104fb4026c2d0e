/*
 * Wraps class lookup, method lookup and method invocation so callers get null rather than an
 * exception. Each method first returns null when ErrorHandler has disabled Reflection. Expected
 * failures, such as a missing class or method, return null quietly, while any other throwable is
 * reported to ErrorHandler before returning null.
 */
package reflect

import errors.ErrorHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object Reflection {
    @JvmStatic
    fun classForName(className: String): Class<*>? {
        if (ErrorHandler.isDisabled(Reflection::class.java)) {
            return null
        }
        try {
            return Class.forName(className)
        } catch (e: ClassNotFoundException) {
            return null
        } catch (throwable: Throwable) {
            ErrorHandler.report(throwable, Reflection::class.java)
            return null
        }
    }

    @JvmStatic
    fun findMethod(clazz: Class<*>, methodName: String, vararg args: Class<*>): Method? {
        if (ErrorHandler.isDisabled(Reflection::class.java)) {
            return null
        }
        try {
            return clazz.getMethod(methodName, *args)
        } catch (e: NoSuchMethodException) {
            return null
        } catch (throwable: Throwable) {
            ErrorHandler.report(throwable, Reflection::class.java)
            return null
        }
    }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, instance: Any?, vararg args: Any?): Any? {
        if (ErrorHandler.isDisabled(Reflection::class.java)) {
            return null
        }
        try {
            // A null instance passes through for static methods. An instance that is not of clazz
            // makes cast throw ClassCastException, which the outer catch reports.
            val castInstance = if (instance != null) clazz.cast(instance) else instance
            try {
                return method.invoke(castInstance, *args)
            } catch (e: IllegalAccessException) {
                return null
            } catch (e: InvocationTargetException) {
                // An exception thrown by the invoked method itself lands here and is dropped
                // without being reported.
                return null
            }
        } catch (throwable: Throwable) {
            ErrorHandler.report(throwable, Reflection::class.java)
            return null
        }
    }
}
