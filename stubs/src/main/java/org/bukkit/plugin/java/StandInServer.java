// Stand-in for a Bukkit server and plugin manager: loads plug-in jars or folders, answers "ping", "stop".
package org.bukkit.plugin.java;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public final class StandInServer {
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();

	public StandInServer getPluginManager() { return this; }

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	public void load(Path path) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { path.toUri().toURL() }, getClass().getClassLoader());
		Properties yml = new Properties();
		yml.load(loader.findResource("plugin.yml").openStream());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getProperty("main"))
				.getDeclaredConstructor().newInstance();
		plugin.loader = loader;
		plugin.server = this;
		plugins.add(plugin);
		plugin.onEnable();
	}

	public String ping() throws Exception {
		ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server");
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				// Every EventHandler method gets the event whatever its parameter type, and stop
				// leaves listeners registered. Bukkit calls only handlers for the matching event
				// type and unregisters a disabled plugin's listeners.
				if (method.isAnnotationPresent(EventHandler.class)) method.invoke(listener, event);
			}
		}
		return event.getMotd();
	}

	public void stop() {
		for (JavaPlugin plugin : plugins) plugin.onDisable();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		for (String arg : args) server.load(Paths.get(arg));
		Scanner input = new Scanner(System.in);
		for (String line; input.hasNextLine() && !(line = input.nextLine()).equals("stop");) {
			if (line.equals("ping")) System.out.println(server.ping());
		}
		server.stop();
	}
}
