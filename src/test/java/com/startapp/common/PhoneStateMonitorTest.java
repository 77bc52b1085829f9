/*
 * Tests PhoneStateMonitor under Robolectric. Each test clears the static singleton, starts the
 * monitor with start2 and waits for its listener to appear on the shadow TelephonyManager. It then
 * sets call states through the shadow and checks getStatus. The tests cover a repeated start, the
 * mapping from call state to status, stop, stop racing the registration, and a context that has no
 * telephony service.
 */
package com.startapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Runs PhoneStateMonitor under Robolectric, which stands in for Android.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateMonitorTest {

	private Context context;
	/**
	 * Shadow of the real TelephonyManager, used to push call states and read back the registered
	 * listener and its event flags.
	 */
	private ShadowTelephonyManager telephony;

	@Before
	public void clearInstance() throws Exception {
		// The instance is static and outlives a test: each test starts from none.
		Field instance = PhoneStateMonitor.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		context = RuntimeEnvironment.getApplication();
		telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** Polls until the condition holds, for five seconds at most. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		// Re-evaluates the condition after the loop, so one that turns true at the deadline still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	private PhoneStateMonitor startAndAwaitListener() throws InterruptedException {
		PhoneStateMonitor.start2(context);
		// Registration finishes off the calling thread, so call states sent before this wait could
		// reach no listener.
		await(() -> telephony.getListener() != null);
		return PhoneStateMonitor.getInstance();
	}

	@Test
	public void startOnceThenStatusFollowsCallState() throws Exception {
		assertNull(PhoneStateMonitor.getInstance());
		PhoneStateMonitor monitor = startAndAwaitListener();
		// A second start must keep the existing instance rather than replace it.
		PhoneStateMonitor.start2(context);
		assertSame(monitor, PhoneStateMonitor.getInstance());
		assertEquals("e106", monitor.getStatus());

		// Each assertion follows its setCallState directly, relying on the shadow to notify the
		// listener before returning.
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("e107", monitor.getStatus());
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("e107", monitor.getStatus());
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("e106", monitor.getStatus());
	}

	@Test
	public void stopUnregistersTheListener() throws Exception {
		PhoneStateMonitor monitor = startAndAwaitListener();
		monitor.stop(context);

		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// The status keeps its idle value because the listener no longer receives call states.
		assertEquals("e106", monitor.getStatus());
	}

	@Test
	public void stopBeforeTheListenerExistsStillStops() throws Exception {
		PhoneStateMonitor.start2(context);
		PhoneStateMonitor.getInstance().stop(context);
		// The pending registration still happens, but LISTEN_NONE shows that stop took effect.
		await(() -> telephony.getListener() != null);
		assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
	}

	@Test
	public void failingToRegisterGivesActive() throws Exception {
		// Returning null for every system service makes registration fail.
		PhoneStateMonitor.start2(new ContextWrapper(context) {
			@Override
			public Object getSystemService(String name) {
				return null;
			}
		});
		// Polled, because the failure status is set asynchronously.
		await(() -> "e107".equals(PhoneStateMonitor.getInstance().getStatus()));
	}
}
