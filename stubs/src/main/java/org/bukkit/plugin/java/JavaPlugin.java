// Stand-in for Bukkit's JavaPlugin, with the members that MokoClaim calls; StandInServer runs it.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

public abstract class JavaPlugin {
	URLClassLoader loader;
	StandInServer server;

	public void onEnable() {}

	public void onDisable() {}

	public InputStream getResource(String name) throws IOException {
		URL url = loader.findResource(name);
		return url == null ? null : url.openStream();
	}

	public Logger getLogger() { return Logger.getLogger(getClass().getName()); }

	public StandInServer getServer() { return server; }
}
