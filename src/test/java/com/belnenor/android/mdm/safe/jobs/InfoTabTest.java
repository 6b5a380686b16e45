/*
 * Drives the enrolled client's Info tab on a simulated device against a local server, checking
 * what the tab shows and what its taps send or start. Each test builds an Enrolled from a map of
 * profile edits (empty in the first test) and opens the tab. Because the service fills the tab and
 * talks to the server in the background, every check waits with runUntil. Rows without an id are
 * tapped after find locates them by their text. The last test also rebuilds the screen from saved
 * state while a dialog is open.
 */
package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.helpers.Hashing;
import com.belnenor.android.mdm.safe.host.DeviceHost;
import com.belnenor.android.mdm.safe.ui.ApptecInfoActivity;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Info tab: the service's state, Sync, KNOX activation and the uninstall protection. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class InfoTabTest {

	private Enrolled e;

	/**
	 * Runs after each test, failed ones included.
	 */
	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void showsTheServiceStateAndSyncFetchesCommands() throws Exception {
		e = new Enrolled(Map.of());
		Activity info = e.tab("Info");
		// The remote address and the last-connection time appear only after the first contact with
		// the server, so both are awaited before any other row is read. The time changes, so only
		// its prefix is matched.
		assertTrue(e.device.runUntil(10000, () -> Enrolled.texts(info).contains("Remote-IP: 127.0.0.1")
				&& Enrolled.texts(info).stream().anyMatch(t -> t.startsWith("Last Connection: "))));
		List<String> texts = Enrolled.texts(info);
		// Passing the list as the message prints every row when one is missing.
		assertTrue(texts.toString(), texts.containsAll(List.of("Device profile revision: 1", "Group profile revision: 0",
				"Collection frequency: 360 minutes", "Heartbeat frequency: 2 minutes",
				"Packagename: com.belnenor.android.mdm.safe", "App Version Code: 1",
				"Remote-Host: localhost:" + e.server.getPort(), "Samsung SAFE: SAFE 5.4 found",
				"Samsung KNOX: KNOX 3.0 found", "Uninstall Protection: Disabled")));
		// This row holds a start time, so only its prefix is fixed.
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Running Since: ")));
		Enrolled.shot(e.main, "info");

		// Queues a CK004 command with cid 71. Tapping the button with id submitcredentials acts as
		// Sync here, and the cid showing up in the server's log proves that the command was
		// fetched.
		e.server.queue(null, "{\"CK004\":{\"cid\":\"71\",\"params\":{\"subject\":\"S\",\"message\":\"M\",\"date\":\"D\"}}}");
		info.findViewById(R.id.submitcredentials).performClick();
		assertTrue(e.device.runUntil(10000, () -> e.logHas("\"cid\":\"71\"")));
	}

	@Test
	public void tappingKnoxStatusAsksForTheLicenceWhichIsRefused() throws Exception {
		// The edits add a console URL and an empty container section, so the client fetches its
		// licence key from that URL's /safe/knoxkey, which www answers.
		e = new Enrolled(Map.of("</server>", "<consoleUrl>https://mdm-server.example/</consoleUrl>",
				"</policySettings>", "<samsungknox></samsungknox>"));
		e.www("https://mdm-server.example/safe/knoxkey", "{\"key\":\"KNOX-LICENCE-KEY-0001\"}".getBytes("UTF-8"));
		e.device.enableDeviceAdmin();
		Activity info = e.tab("Info");
		assertTrue(e.device.runUntil(10000,
				() -> Enrolled.texts(info).contains("KNOX Status: not activated  (tap to activate)")));
		// Lets any key request made in the background finish first, so the count taken next
		// already includes it and the tap must add exactly one.
		e.device.run(2000);
		long asked = e.logCount("/safe/knoxkey");
		// Clears earlier toasts so the error awaited below can only come from the tap.
		ShadowToast.reset();

		info.findViewById(R.id.samsungknoxstatus).performClick();
		assertTrue(e.device.runUntil(10000, () -> "KNOX activation error".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(asked + 1, e.logCount("/safe/knoxkey"));
		// A refused licence leaves the row asking to be tapped again.
		assertTrue(Enrolled.texts(info).contains("KNOX Status: not activated  (tap to activate)"));
		Enrolled.shot(e.main, "info-knox");
	}

	@Test
	public void uninstallProtectionWantsItsPasswordThenUnenrolls() throws Exception {
		// The profile stores only the SHA-512 hash, so only the same text typed in the dialog
		// unlocks. Revision 3 reappears in the dialog's prompt.
		String hash = Hashing.computeSHA512Hash("let-me-go".getBytes());
		e = new Enrolled(Map.of("</security>", "<uninstallProtectionEnabled>1</uninstallProtectionEnabled><uninstallProtectionPasswordHash>"
				+ hash + "</uninstallProtectionPasswordHash><uninstallProtectionPasswordRevision>3</uninstallProtectionPasswordRevision>"));
		Activity info = e.tab("Info");
		assertTrue(e.device.runUntil(5000, () -> Enrolled.texts(info).contains("Uninstall Protection: Password only")));

		enterPassword(info, "wrong");
		e.device.run(1000);
		// A wrong password leaves the uninstall entry hidden, even after a full second.
		assertFalse(Enrolled.texts(info).contains("Tap to uninstall AppTec MDM App"));

		enterPassword(info, "let-me-go");
		assertTrue(e.device.runUntil(2000, () -> Enrolled.texts(info).contains("Tap to uninstall AppTec MDM App")));
		View entry = find(info.findViewById(R.id.infoContainer), "Tap to uninstall AppTec MDM App");
		entry.performClick();
		e.device.run(300);
		// the screen is made anew (e.g. turned) while it asks: the new one asks again
		Bundle state = new Bundle();
		// onSaveInstanceState is protected, so it is called through reflection. Building a fresh
		// ApptecInfoActivity from that bundle mimics a rotation while the confirmation is open.
		ReflectionHelpers.callInstanceMethod(info, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
		Robolectric.buildActivity(ApptecInfoActivity.class).setup(state);
		e.device.run(300);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Enrolled.texts(confirm.getWindow().getDecorView()).contains("Uninstall AppTec MDM App"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the service unenrolls: the main screen shows only the Unenrollment tab with the progress
		assertTrue(e.device.runUntil(15000, () -> e.device.top() != e.main
				&& Enrolled.texts(e.device.top()).stream().anyMatch(t -> t.startsWith("Status: ")
						&& !t.equals("Status: Unenrollment is in progress"))));
		// The wait above skips the in-progress status, so the shot shows a later state of the
		// unenrolment screen.
		Enrolled.shot(e.device.top(), "unenrollment");
		// Unenrolment ends by asking the system to delete the app, which shows up as an
		// ACTION_DELETE intent among the started activities.
		assertTrue(e.device.runUntil(15000, () -> e.device.otherActivities().stream()
				.anyMatch(i -> Intent.ACTION_DELETE.equals(i.getAction()))));
	}

	/**
	 * Taps the protection row, checks that the prompt names revision 3, types into the dialog's
	 * first EditText and confirms. The short runs give the dialog time to appear and the password
	 * check time to finish.
	 */
	private void enterPassword(Activity info, String password) {
		find(info.findViewById(R.id.infoContainer), "Uninstall Protection: Password only").performClick();
		e.device.run(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Enrolled.texts(dialog.getWindow().getDecorView()).toString(), Enrolled.texts(dialog.getWindow().getDecorView()).contains(
				"Enter Uninstall Password (Revision 3) to unlock the uninstall protection"));
		((EditText) find(dialog.getWindow().getDecorView(), null)).setText(password);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		e.device.run(300);
	}

	/** The view showing this text, or the first EditText for null. */
	static View find(View view, String text) {
		// The search is depth first in child order, so the first match in layout order wins. Only
		// a TextView whose whole text equals the given text matches; a row that merely contains it
		// does not.
		if (text == null ? view instanceof EditText
				: view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		// Reached for a leaf that does not match, and for a group with no matching descendant.
		return null;
	}
}
