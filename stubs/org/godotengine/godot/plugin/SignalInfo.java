// Stand-in for Godot's signal description (org.godotengine.godot.plugin.SignalInfo); see ../Godot.kt.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    /**
     * Any name is accepted here, while Godot's constructor rejects an empty one with
     * IllegalArgumentException.
     */
    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() { return name; }

    public Class<?>[] getParamTypes() { return paramTypes; }
}
