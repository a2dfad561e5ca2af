/*
 * Checks that the loaded plugin replaces the server-list message with the claim challenge, and
 * when it switches back to the default message. Each test copies the built plugin.yml and an
 * optional moko-claim.properties into a fresh temp folder. It loads that folder through
 * StandInServer, then compares ping results with CHALLENGE or OWN.
 */
package dev.wellelor.moko;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.StandInServer;
import org.junit.Test;

public class MokoClaimTest {
	/**
	 * OWN is the message StandInServer.ping puts in every event, so a ping returns it when no
	 * handler changes it.
	 */
	static final String ID = "ab".repeat(32), CHALLENGE = "moko-claim:" + ID, OWN = "A Minecraft Server";

	static String claim(long expiresIn) {
		// expiresAt is an absolute time in epoch milliseconds, so claim(-1000) gives a claim that
		// expired a second ago.
		return "challenge=" + CHALLENGE + "\nclaimId=" + ID + "\nexpiresAt=" + (System.currentTimeMillis() + expiresIn) + "\n";
	}

	static StandInServer start(String claim) throws Exception {
		Path dir = Files.createTempDirectory("moko");
		Files.copy(Paths.get("target/classes/plugin.yml"), dir.resolve("plugin.yml"));
		if (claim != null) Files.writeString(dir.resolve("moko-claim.properties"), claim);
		StandInServer server = new StandInServer();
		server.load(dir);
		return server;
	}

	@Test
	public void showsTheChallengeUntilStopped() throws Exception {
		StandInServer server = start(claim(600_000));
		assertEquals(CHALLENGE, server.ping());
		server.stop();
		assertEquals(OWN, server.ping());
	}

	@Test
	public void refusedClaimsLeaveTheServerMessage() throws Exception {
		// The expected refusals are: already expired, expiring twelve minutes ahead (while ten
		// minutes is accepted elsewhere), an x inserted into the challenge, claimId or expiresAt,
		// and no claim file at all.
		for (String claim : new String[] { claim(-1000), claim(720_000), claim(600_000).replace(":", ":x"),
				claim(600_000).replace("Id=", "Id=x"), claim(600_000).replace("At=", "At=x"), null }) {
			assertEquals(claim, OWN, start(claim).ping());
		}
	}

	@Test
	public void challengeGoesWhenTheClaimExpires() throws Exception {
		StandInServer server = start(claim(2000));
		assertEquals(CHALLENGE, server.ping());
		Thread.sleep(2100);
		assertEquals(OWN, server.ping());
	}

	@Test
	public void verifiedStatusEndsTheClaim() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		HttpServer status = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 302 with true, then 200 with false, then 200 with true
		status.createContext("/c/" + ID + ".json", exchange -> {
			int poll = polls.incrementAndGet();
			byte[] body = ("{\"verified\": " + (poll != 2) + "}").getBytes();
			exchange.sendResponseHeaders(poll == 1 ? 302 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		status.start();
		StandInServer server = start(claim(600_000) + "statusUrl=http://127.0.0.1:" + status.getAddress().getPort() + "/c/");
		// By 8 s, polls 1 and 2 (302 with true, 200 with false) must leave the challenge up, and
		// by 13 s poll 3 must have ended it. The count staying at 3 after 18 s shows polling stops
		// once the claim is verified.
		Thread.sleep(8000);
		assertEquals(CHALLENGE, server.ping());
		Thread.sleep(5000);
		assertEquals(OWN, server.ping());
		Thread.sleep(5000);
		assertEquals(3, polls.get());
	}
}
