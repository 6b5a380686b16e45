package com.belnenor.android.mdm.safe.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, TabHost and its TabSpec fake the tabs and never start the tab
 * activities. These shadows (registered in robolectric.properties) take their place: the first three shadow
 * nothing, so Android's real tab code runs; LocalActivityManager starts a tab's activity as the device does, with
 * Robolectric's activity controller, since Robolectric's ActivityThread can't launch embedded activities.
 */
public class RealTabs {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = started.get(id);
			// filterEquals ignores extras. An intent with the same action, data and component
			// reuses the running activity, and any other one replaces it.
			if (controller == null || !controller.getIntent().filterEquals(intent)) {
				// The replaced activity is taken down in lifecycle order before the new one is
				// built, as leaving a tab does.
				if (controller != null)
					controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// A null bundle means no saved state.
				controller.create().start().postCreate(null).resume();
				started.put(id, controller);
			}
			// This is the tab started or revisited last, which getCurrentActivity returns.
			current = controller.get();
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			// An id that was never started gives null.
			return started.containsKey(id) ? started.get(id).get() : null;
		}
	}
}
