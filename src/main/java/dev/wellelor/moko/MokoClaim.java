/*
 * Proves control of a Bukkit server for a claim by showing a challenge string as its server-list
 * message until the claim is confirmed or expires. onEnable loads the challenge, claim id and
 * expiry bundled in the plugin jar, validates them, then starts a daemon timer that polls a
 * per-claim JSON status file. onPing reads the shared active flag and expiry, and finish, reached
 * from the timer or onDisable, clears the flag and stops polling.
 */
package dev.wellelor.moko;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class MokoClaim extends JavaPlugin implements Listener {
	/**
	 * Volatile because the timer thread writes it and the server thread reads it in onPing.
	 */
	private volatile boolean active;
	private long expiresAt;
	private String challenge;
	private Timer timer;

	@Override
	public void onEnable() {
		try {
			Properties p = new Properties();
			try (InputStream input = getResource("moko-claim.properties")) {
				p.load(input);
			}
			challenge = p.getProperty("challenge", "");
			String claimId = p.getProperty("claimId", "");
			// A missing value gives 0, which fails the check below; a non-numeric one throws into
			// the catch at the end.
			expiresAt = Long.parseLong(p.getProperty("expiresAt", "0"));
			// The expiry must lie in the next 11 minutes, so a file 12 minutes out is refused and
			// nothing is registered.
			if (!challenge.matches("moko-claim:[a-f0-9]{64}") || !claimId.matches("[a-f0-9]{64}")
					|| expiresAt <= System.currentTimeMillis()
					|| expiresAt > System.currentTimeMillis() + 11 * 60_000L) {
				getLogger().info("Moko claim has expired. You can remove this plugin.");
				return;
			}
			active = true;
			getServer().getPluginManager().registerEvents(this, this);
			URL status = new URL(
					p.getProperty("statusUrl", "https://storage.example/moko/claims/") + claimId + ".json");
			timer = new Timer("Moko claim status", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (System.currentTimeMillis() >= expiresAt) {
						finish();
						return;
					}
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) status.openConnection();
						connection.setConnectTimeout(3000);
						connection.setReadTimeout(3000);
						connection.setInstanceFollowRedirects(false);
						connection.setUseCaches(false);
						connection.setRequestProperty("User-Agent", "MokoServerClaim/1.0");
						// Redirects are not followed, so they count as non-200 and simply wait for
						// the next run.
						if (connection.getResponseCode() != 200) return;
						byte[] bytes = new byte[2048];
						int read;
						try (InputStream input = connection.getInputStream()) {
							// Only one read of up to 2048 bytes is matched.
							read = input.read(bytes);
						}
						if (read > 0 && new String(bytes, 0, read, StandardCharsets.UTF_8)
								.matches("(?s).*\"verified\"\\s*:\\s*true.*")) {
							finish();
						}
					} catch (Exception ignored) {
						// polled again on the next run
					} finally {
						if (connection != null) connection.disconnect();
					}
				}
			}, 2000, 5000);
			getLogger().info("Moko verification ready. Confirm the claim in Moko Launcher.");
		} catch (Exception e) {
			getLogger().warning("Moko claim file is invalid. Download a new verifier from Moko Launcher.");
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPing(ServerListPingEvent event) {
		// Expiry is rechecked here because the timer may not have run finish yet.
		if (active && System.currentTimeMillis() < expiresAt) event.setMotd(challenge);
	}

	private void finish() {
		active = false;
		if (timer != null) timer.cancel();
	}

	@Override
	public void onDisable() { finish(); }
}
