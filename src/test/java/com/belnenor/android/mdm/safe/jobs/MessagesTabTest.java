package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Messages tab: the server's messages, new ones marked until the user reads them. */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class MessagesTabTest {

	private Enrolled e;

	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void readingAMessageShowsItAndMarksItSeen() throws Exception {
		e = new Enrolled(java.util.Map.of(),
				"{\"CK004\":{\"cid\":\"41\",\"params\":{\"subject\":\"Welcome\",\"message\":\"Your device is managed now.\",\"date\":\"2024-05-01 09:00\"}}}",
				"{\"CK004\":{\"cid\":\"42\",\"params\":{\"subject\":\"Maintenance\",\"message\":\"The server is down on Sunday.\",\"date\":\"2024-05-02 10:30\"}}}");
		Activity messages = e.tab("Messages");
		ListView list = messages.findViewById(R.id.messagelist);
		assertTrue(e.device.runUntil(15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals(List.of(R.drawable.msg_new, R.drawable.msg_new), icons(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		e.device.run(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = Enrolled.texts(dialog.getWindow().getDecorView());
		// the newest message comes first
		assertTrue(texts.toString(), texts.contains("Subject: Maintenance\n2024-05-02 10:30")
				&& texts.contains("The server is down on Sunday."));
		Enrolled.shot(dialog, "message-dialog");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(e.device.runUntil(3000, () -> icons(list).equals(List.of(R.drawable.msg, R.drawable.msg_new))));
		Enrolled.shot(e.main, "messages");
	}

	private static List<Integer> icons(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 720, 1440);
		return java.util.stream.IntStream.range(0, list.getChildCount())
				.mapToObj(i -> shadowOf(((ImageView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getDrawable())
						.getCreatedFromResId())
				.collect(java.util.stream.Collectors.toList());
	}
}
