/*
 * Launches StartActivity against a stub server and checks that it opens the server's /top page. It
 * also checks a progress dialog shown right after a dismiss: once the main looper runs, the first
 * dialog is closed and the newer one is still showing.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.io.File;

import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
		// A progress dialog shown right after a dismiss stays up.
		activity.showProgressDialog("a");
		Dialog first = ShadowDialog.getLatestDialog();
		activity.dismissProgressDialog();
		activity.showProgressDialog("b");
		// Idling runs any dismiss still queued; it must not close the dialog shown after it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
