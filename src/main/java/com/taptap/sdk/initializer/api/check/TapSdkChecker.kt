/*
 * Maps module names to entry class names and checks whether the class loader finds the class.
 */
package com.taptap.sdk.initializer.api.check

/**
 * Tells whether an SDK module is in this build, by looking for the module's entry class.
 */
object TapSdkChecker {

    private val entryClasses = mapOf(
        "TapRelation" to "com.taptap.sdk.relation.TapTapRelation",
        "TapRelationLite" to "com.taptap.sdk.relation.lite.TapTapRelationLite",
    )

    fun checkModule(module: String): Boolean {
        val entry = entryClasses[module] ?: return false
        // Loads without running the class's static initializers; an unknown module name is false.
        return runCatching { Class.forName(entry, false, TapSdkChecker::class.java.classLoader) }.isSuccess
    }
}
