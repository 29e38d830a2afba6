/*
 * Robolectric tests drive EntryActivity from launch through the READ_PHONE_STATE check, unpacking
 * the raw archive into the files directory, and starting GameActivity. Each permission path is set
 * up before launch: granted in advance, requested and then answered through
 * onRequestPermissionsResult, or first explained in a dialog. Once the permission is granted, a
 * Timer delay must pass before files appear and the game intent is sent. Direct unpackAsset calls
 * check failure reporting, retry after a failure, and skipping when the version is unchanged.
 */
package com.obrerio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.obrerio.nurislots.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
	private static final String PERM = Manifest.permission.READ_PHONE_STATE;
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start and resume, so the permission check and any dialog have already
	 * happened when this returns.
	 */
	private EntryActivity launch(Intent intent) {
		return Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
	}

	private EntryActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/** Lets the 500 ms Timer post to the handler, then runs the handler's delayed messages. */
	private static void runTimer() throws InterruptedException {
		// The Timer runs on its own real thread, so only real time lets it post; idling the paused
		// main looper alone would not fire it.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static void assertGameStarted(EntryActivity activity, String scheme) {
		// This returns null when nothing was started, so the next line then fails the test.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(scheme, next.getStringExtra("SchemeParam"));
		// The default of true makes a missing extra fail, not pass.
		assertFalse(next.getBooleanExtra("Debug", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void grantedLinkLaunchUnpacksAndStartsGame() throws Exception {
		shadowOf(app).grantPermissions(PERM);
		// Only the query part, "user=abc&x=1", is expected to come through as SchemeParam.
		EntryActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nurislots://start?user=abc&x=1")));
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);

		runTimer();

		File files = app.getFilesDir();
		assertTrue(new File(files, "images/splash.png").length() > 0);
		assertTrue(new File(files, "readme.txt").length() > 0);
		assertEquals("1.0", read(new File(files, "Version.Nuri")));
		assertGameStarted(activity, "user=abc&x=1");
	}

	@Test
	public void permissionRequestDenialClosesAndGrantStartsGame() throws Exception {
		EntryActivity denied = launch();
		assertEquals(PERM, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
		denied.onRequestPermissionsResult(0, new String[] {PERM}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(denied.isFinishing());
		EntryActivity cancelled = launch();
		// Empty result arrays, as from an interrupted request, must close the activity just as a
		// denial does.
		cancelled.onRequestPermissionsResult(0, new String[0], new int[0]);
		assertTrue(cancelled.isFinishing());

		// Even with this flag set, the started intent must carry Debug false, and a MAIN launch
		// with no data gives an empty SchemeParam.
		EntryActivity.m_bDebug = true;
		EntryActivity granted = launch();
		granted.onRequestPermissionsResult(0, new String[] {PERM}, new int[] {PackageManager.PERMISSION_GRANTED});
		runTimer();

		assertEquals("1.0", read(new File(app.getFilesDir(), "Version.Nuri")));
		assertGameStarted(granted, "");
	}

	@Test
	public void rationaleDialogOkRequestsAndCancelCloses() {
		// With a rationale due, the dialog must appear before any request is made, which the null
		// check confirms.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
		EntryActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_permission_title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.app_permission_message), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog delivers button clicks through a main-thread message, so the looper must run
		// before the request is visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PERM, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		EntryActivity cancelled = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void unpackAssetRetriesAfterFailureAndSkipsSameVersion() throws Exception {
		EntryActivity activity = launch();
		String path = new File(app.getFilesDir(), "assets").getAbsolutePath();
		File obstacle = new File(path, "readme.txt");
		// A directory named like an archive entry makes writing that entry fail.
		assertTrue(obstacle.mkdirs());

		activity.unpackAsset(activity.getResources(), path, R.raw.archive_zip);
		assertEquals("File I/O ERROR(#1101)", ShadowToast.getTextOfLatestToast());
		// After the failure Version.Nuri exists but is empty, so the next call does not treat the
		// archive as already unpacked.
		assertEquals("", read(new File(path, "Version.Nuri")));

		assertTrue(obstacle.delete());
		activity.unpackAsset(activity.getResources(), path, R.raw.archive_zip);
		assertTrue(new File(path, "images/splash.png").length() > 0);
		assertTrue(obstacle.isFile());
		assertEquals("1.0", read(new File(path, "Version.Nuri")));

		assertTrue(obstacle.delete());
		// Version.Nuri now holds "1.0", matching the archive, so this call skips extraction and
		// the deleted file stays gone.
		activity.unpackAsset(activity.getResources(), path, R.raw.archive_zip);
		assertFalse(obstacle.exists());
	}

	@Test
	public void visibleSystemBarsAreHiddenAgain() {
		View decor = launch().getWindow().getDecorView();
		// Clearing the flags and dispatching the change mimics the system bars coming back; the
		// listener must restore the immersive flags plus LAYOUT_HIDE_NAVIGATION.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.getSystemUiVisibility());
	}
}
