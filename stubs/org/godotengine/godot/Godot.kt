// Stand-in for Godot's Android engine class (org.godotengine.godot.Godot), whose library is served only as an
// AAR with native code for Android: it wraps the host Activity, loads the v2 plugins named in the manifest's
// meta-data, lets the host connect to their signals and call their @UsedByGodot methods, and tells them when
// the activity is destroyed.
package org.godotengine.godot

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import java.util.concurrent.CopyOnWriteArrayList

class Godot(val activity: Activity) {

    fun interface SignalListener {
        fun onSignal(vararg args: Any?)
    }

    private val plugins = linkedMapOf<String, GodotPlugin>()
    private val signals = mutableMapOf<String, Map<String, SignalInfo>>()
    private val listeners = mutableMapOf<String, MutableList<SignalListener>>()

    init {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(a: Activity) {
                // Only destruction reaches the plugins here, whereas Godot also passes pause,
                // resume, activity results and other host events to them.
                if (a === activity) plugins.values.forEach { it.onMainDestroy() }
            }
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
        })
    }

    /** Creates each plugin that an "org.godotengine.plugin.v2.<name>" meta-data entry names, with this engine. */
    fun loadPlugins(): Map<String, GodotPlugin> {
        val metaData = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
        for (key in metaData.keySet().filter { it.startsWith(PLUGIN_PREFIX) }) {
            val plugin = Class.forName(metaData.getString(key)!!).getConstructor(Godot::class.java)
                .newInstance(this) as GodotPlugin
            val name = key.removePrefix(PLUGIN_PREFIX)
            require(name == plugin.pluginName) { "plugin $name calls itself ${plugin.pluginName}" }
            plugins[name] = plugin
            signals[name] = plugin.pluginSignals.associateBy { it.name }
        }
        return plugins
    }

    fun connect(plugin: String, signal: String, listener: SignalListener) {
        require(signals[plugin]?.containsKey(signal) == true) { "$plugin has no signal $signal" }
        listeners.getOrPut("$plugin.$signal") { CopyOnWriteArrayList() } += listener
    }

    /** Calls a method that the plugin exposes to scripts with @UsedByGodot. */
    fun call(plugin: String, method: String, vararg args: Any?): Any? {
        val target = plugins[plugin] ?: throw IllegalArgumentException("no plugin $plugin")
        val found = target.javaClass.methods.firstOrNull {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
        } ?: throw IllegalArgumentException("$plugin has no method $method with ${args.size} arguments")
        return found.invoke(target, *args)
    }

    fun emitSignal(plugin: GodotPlugin, signal: String, args: Array<out Any?>) {
        val info = signals[plugin.pluginName]?.get(signal)
            ?: throw IllegalArgumentException("signal $signal is not registered")
        require(args.size == info.paramTypes.size) { "signal $signal takes ${info.paramTypes.size} arguments" }
        info.paramTypes.forEachIndexed { i, type ->
            require(type.isInstance(args[i])) { "argument $i of $signal is not a ${type.simpleName}" }
        }
        listeners["${plugin.pluginName}.$signal"]?.forEach { it.onSignal(*args) }
    }

    private companion object {
        const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."
    }
}
