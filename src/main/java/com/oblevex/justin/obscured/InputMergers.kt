/*
 * Instantiates an InputMerger by reflection from a class name, using its no-argument constructor.
 */
package com.oblevex.justin.obscured

/**
 * Creates [InputMerger] instances from their class names.
 */
object InputMergers {
    private val TAG: String = Logger.tagWithPrefix("InputMerger")

    @JvmStatic
    fun createInstance(className: String): InputMerger? {
        return try {
            val clazz = Class.forName(className)
            clazz.getDeclaredConstructor().newInstance() as InputMerger
        } catch (e: Exception) {
            Logger.get().debug(TAG, "Trouble instantiating $className", e)
            // Exceptions such as a missing class, a missing constructor or a failed cast are
            // logged at debug level and turned into null.
            null
        }
    }
}
