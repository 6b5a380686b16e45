package com.belnenor.android.mdm.safe.jobs;

import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import com.belnenor.android.mdm.safe.host.DeviceRunner;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Position updates: with the profile's position settings, the device's location goes to the server as AT027. */
@RunWith(DeviceRunner.class)
public class LocationTest {

	private Enrolled e;

	@After
	public void stop() {
		e.stop();
	}

	@Test
	public void positionIsUploadedWhenTheProfileAsks() throws Exception {
		// position and heartbeat every 15 minutes: inexact alarms, whose first one comes at once
		e = new Enrolled(Map.of("<poll><active>1</active><interval>2</interval></poll>",
				"<poll><active>1</active><interval>15</interval></poll>", "<position><autoUpdate>0</autoUpdate></position>",
				"<position><autoUpdate>1</autoUpdate><interval>15</interval><gps>1</gps><network>1</network></position>"));
		e.device.location(LocationManager.NETWORK_PROVIDER, 48.1371, 11.5754);
		e.device.run(1000);
		e.device.fireDueAlarms();
		assertTrue(e.device.runUntil(10000, () -> e.logHas("\"AT027\":\"48.1371,11.5754\"")));
	}
}
