package jp.valdefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

import jp.valdefen.config.Config;
import jp.valdefen.sangoku.R;
import jp.valdefen.stubs.GameServer;
import jp.valdefen.webbaseapp.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the real StartActivity under Robolectric (the Android stand-in here) with the
 * manifest's application, against the game-server stand-in on this machine, and prints what the
 * screen shows. The app's hosts reach this machine through -Djdk.net.hosts.file=stubs/hosts.
 * Run: mvn -q test -Dtest=StartApp (see README). Tests use its static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Starts a game server serving dataDir and points the app's settings URL at it. */
	public static GameServer startServer(File dataDir) throws Exception {
		GameServer server = new GameServer(dataDir);
		server.start();
		Config.URL_SETTINGS = server.getBase() + "/ajax/settings";
		return server;
	}

	/** Grants what a user grants: every permission the manifest asks for, and both location providers. */
	public static void grantPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Launches StartActivity with the intent and waits until its WebView has loaded a page. */
	public static ActivityController<StartActivity> launch(Intent intent) {
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		final ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		runUntil(() -> lastUrl(controller.get()) != null || ShadowDialog.getLatestDialog() != null, 20000);
		return controller;
	}

	/** Runs the main looper until the condition holds or the time is up; true when it holds. */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static WebView webView(StartActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	public static String lastUrl(StartActivity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** What a dialog shows: its title and message. */
	public static String describe(Dialog dialog) {
		if (dialog == null) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		String title = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : "";
		return title + " / " + (message != null ? message.getText() : "");
	}

	@Test
	public void start() throws Exception {
		GameServer server = startServer(new File("target/server-data"));
		try {
			grantPermissions();
			StartActivity activity = launch(null).get();
			runUntil(() -> false, 1000);
			System.out.println("WebView loaded: " + lastUrl(activity));
			System.out.println("Dialog: " + describe(ShadowDialog.getLatestDialog()));
			for (UnityPlayer.Message message : UnityPlayer.sentMessages) {
				System.out.println("Unity: " + message);
			}
			System.out.println("Server saw: " + server.requests);
		} finally {
			server.stop();
		}
	}
}
