package com.ibm.ast.ws.v61.consumption.j2ee14.plugin;

import org.eclipse.core.runtime.Plugin;

/**
 * Activator of the web service emitter plug-in; the commands read the bundle's /runtime, /commonlib, /lib3.x and /lib entries through it.
 */
public class EmitterLauncherPlugin extends Plugin {
	/**
	 * Set by the constructor, so it is null until the framework has created the activator.
	 */
	private static EmitterLauncherPlugin plugin;

	/** Called by the framework; remembers the shared instance. */
	public EmitterLauncherPlugin() {
		plugin = this;
	}

	/** Returns the shared instance. */
	public static EmitterLauncherPlugin getDefault() {
		return plugin;
	}
}
