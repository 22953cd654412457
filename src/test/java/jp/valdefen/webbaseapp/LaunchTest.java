package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;

import java.io.File;

import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = StartApp.startServer(new File("target/server-data"));
		StartApp.grantPermissions();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void launchLoadsStartUrlFromServerSettings() {
		StartActivity activity = StartApp.launch(null).get();
		assertEquals(server.getBase() + "/top", StartApp.lastUrl(activity));
	}
}
