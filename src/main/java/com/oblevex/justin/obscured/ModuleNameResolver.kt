/*
 * Finds the module name of a continuation's class by reflection, chaining Class.getModule,
 * Module.getDescriptor and ModuleDescriptor.name, looking the three methods up once and caching
 * them.
 */
package com.oblevex.justin.obscured

import java.lang.reflect.Method

/**
 * Resolves the module name of a continuation's class through reflection.
 */
internal object ModuleNameResolver {
    private val EMPTY = ModuleMethods(null, null, null)

    /**
     * Null until the first lookup, then either the found methods or EMPTY, so a failed lookup is
     * not retried.
     */
    private var cachedMethods: ModuleMethods? = null

    fun getModuleName(continuation: BaseContinuationImpl): String? {
        val methods = cachedMethods ?: findModuleInfo(continuation)
        // EMPTY marks a failed lookup, so no name can be given.
        if (methods === EMPTY) return null

        // Any null in the chain, such as the null descriptor of an unnamed module, ends the lookup
        // with null.
        val moduleInstance = methods.moduleMethod?.invoke(continuation::class.java) ?: return null
        val descriptorInstance = methods.descriptorMethod?.invoke(moduleInstance) ?: return null
        return methods.nameMethod?.invoke(descriptorInstance) as? String
    }
 
    private fun findModuleInfo(continuation: BaseContinuationImpl): ModuleMethods {
        return try {
            val m1 = Class::class.java.getDeclaredMethod("getModule")
            val m2 = continuation::class.java.classLoader
                .loadClass("java.lang.Module").getDeclaredMethod("getDescriptor")
            val m3 = continuation::class.java.classLoader
                .loadClass("java.lang.module.ModuleDescriptor").getDeclaredMethod("name")
            ModuleMethods(m1, m2, m3).also { cachedMethods = it }
        } catch (_: Exception) {
            EMPTY.also { cachedMethods = it }
        }
    }

    private class ModuleMethods(
        val moduleMethod: Method?,
        val descriptorMethod: Method?,
        val nameMethod: Method?
    )
}
