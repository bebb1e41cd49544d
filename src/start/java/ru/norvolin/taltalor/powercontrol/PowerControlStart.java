package ru.norvolin.taltalor.powercontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import klishttpd.KlishttpdStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

/**
 * The app's start under Robolectric, which is its host here, and the host's part that a phone
 * and the platform would do: a phone with a flash whose torch pushes the platform's power button,
 * the platform's klishttpd stand-in serving at loopback, the platform address answering while it
 * is powered, the services that MainActivity starts created and UiService bound to PowerService.
 * The tests use the same host. The timings are short here: pushes of a tenth of a second, and
 * the platform is checked 0.3 s after it.
 *
 * mvn -q test -Dtest=PowerControlStart [-Dpresses=N] [-Dflash=false]: launches the app, then
 * presses the notification's button N times (2 by default), and prints the states the app
 * broadcasts and the notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PowerControlStart.ShadowTorch.class)
public class PowerControlStart {

	/** What the platform address is while the platform is off: a name that no one answers. */
	private static final String PLATFORM_OFF_ADDR = "platform.invalid";

	public static KlishttpdStandIn platform;
	/** A stuck power button leaves the platform as it is. */
	public static boolean buttonWorks;
	/** Whether the main looper's clock goes with the real one, which runs PowerService's periodic check. */
	public static boolean clockRuns;
	public static final List<PowerStatusActionEnum> statuses = Collections.synchronizedList(new ArrayList<>());
	public static PowerService powerService;
	public static UiService uiService;

	/** The phone's torch; each time it goes out, it has pushed the platform's power button. */
	@Implements(Camera.class)
	public static class ShadowTorch extends ShadowCamera {
		public static volatile boolean lit;
		public static volatile int pushes;

		@Override
		@Implementation
		protected void setParameters(Camera.Parameters params) {
			super.setParameters(params);
			boolean torch = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
			if (lit && !torch) {
				pushes++;
				if (buttonWorks) {
					platform.setPowered(!platform.isPowered());
				}
			}
			lit = torch;
		}
	}

	/** The platform on and serving, a phone with or without a flash, and the states recorded. */
	public static void setUpHost(boolean flash) throws IOException {
		platform = new KlishttpdStandIn(0, null);
		platform.start();
		buttonWorks = true;
		clockRuns = true;
		ShadowTorch.lit = false;
		ShadowTorch.pushes = 0;
		PowerService.MEAS_PLATFORM_URL = "http://127.0.0.1:" + platform.getPort() + "/";
		PowerService.MEAS_PLATFORM_ADDR = "127.0.0.1";
		PowerService.PUSH_BUTTON_ON_MSEC = PowerService.PUSH_BUTTON_OFF_MSEC = 100;
		PowerService.BOARD_ENABLING_PRE_WAITING_MSEC = PowerService.BOARD_DISABLING_GRACEFULLY_PREWAITING_MSEC = 300;
		PowerService.BOARD_DISABLING_UNGRACEFULLY_PREWAITING_MSEC = 300;
		PowerService.BOARD_ENABLING_WAITING_MSEC = PowerService.BOARD_CHECK_WAITING_MSEC = 100;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		statuses.clear();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(PowerStatusActionEnum.values()[intent.getIntExtra(PowerService.PARAM_STAT, -1)]);
			}
		}, new IntentFilter(PowerService.STAT_BROADCAST));
	}

	/** Taps the launcher icon, then creates the services that MainActivity started. */
	public static void launch() {
		runUntil(() -> true, 0); // the platform address as the platform is now
		Robolectric.buildActivity(MainActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		powerService = Robolectric.buildService(PowerService.class, host.getNextStartedService()).create().get();
		host.setComponentNameAndServiceForBindService(new ComponentName(app, PowerService.class),
				powerService.onBind(null));
		uiService = Robolectric.buildService(UiService.class, host.getNextStartedService()).create().get();
		runUntil(() -> false, 300);
	}

	/**
	 * Runs the phone and the platform until done, or for at most millis: the main looper runs, and
	 * the platform address answers while the platform is powered.
	 */
	public static void runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			PowerService.MEAS_PLATFORM_ADDR = platform.isPowered() ? "127.0.0.1" : PLATFORM_OFF_ADDR;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockRuns ? 10 : 0));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	/** The status notification's view, as the notification shade shows it. */
	public static View notificationView() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf(uiService).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws IOException {
		setUpHost(Boolean.parseBoolean(System.getProperty("flash", "true")));
		launch();
		int reported = report(0);
		for (int i = 0; i < Integer.getInteger("presses", 2); i++) {
			System.out.println("-- the notification's button is pressed");
			notificationView().findViewById(R.id.onFlashButton).performClick();
			runUntil(() -> false, 2000);
			reported = report(reported);
		}
		platform.stop();
	}

	private static int report(int reported) {
		List<PowerStatusActionEnum> seen = new ArrayList<>(statuses);
		for (PowerStatusActionEnum status : seen.subList(reported, seen.size())) {
			System.out.println("state: " + status);
		}
		View view = notificationView();
		System.out.printf("notification: %s [%s]; platform %s%n", text(view, R.id.title),
				text(view, R.id.onFlashButton), platform.isPowered() ? "on" : "off");
		return seen.size();
	}
}
