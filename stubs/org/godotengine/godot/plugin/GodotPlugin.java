// Stand-in for Godot's plugin base class (org.godotengine.godot.plugin.GodotPlugin); see ../Godot.kt.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    public Activity getActivity() { return godot.getActivity(); }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

    /**
     * Godot's plugin class also has onMainPause, onMainResume and other host callbacks, which this
     * stub lacks.
     */
    public void onMainDestroy() {}

    /** Hands the signal to the host's listeners; it must be one of getPluginSignals() with matching arguments. */
    protected void emitSignal(String signalName, Object... signalArgs) {
        godot.emitSignal(this, signalName, signalArgs);
    }
}
