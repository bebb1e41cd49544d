/*
 * Drives PowerService, UiService and MainActivity under Robolectric, using the host set up by
 * PowerControlStart. That host has a KlishttpdStandIn server, a torch shadow that pushes the power
 * button, and a list of the status broadcasts received. Each test changes the platform, the button
 * or the looper clock as it needs, sends control broadcasts, then waits for statuses. Status lists
 * are compared in order, so the tests fix the sequence of states and not just the last one.
 */
package ru.norvolin.taltalor.powercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvolin.taltalor.powercontrol.PowerControlStart.*;
import static ru.norvolin.taltalor.powercontrol.PowerStatusActionEnum.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PowerControlStart.ShadowTorch.class)
public class PowerControlTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws IOException {
		// setUpHost resets the button, the clock, the torch counters and the status list, and
		// starts a new platform, so no test sees another's state.
		setUpHost(true);
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	private void request(PowerCtrlActionEnum action) {
		// A control action travels as the enum's ordinal in PARAM_CTRL, so reordering
		// PowerCtrlActionEnum changes what each number asks for.
		app.sendBroadcast(new Intent(PowerService.CTRL_BROADCAST).putExtra(PowerService.PARAM_CTRL, action.ordinal()));
	}

	private static List<PowerStatusActionEnum> await(PowerStatusActionEnum status) {
		// This returns the live synchronized list, not a copy. It returns after 5 s even if the
		// status never came, so callers must assert on the list itself.
		runUntil(() -> statuses.contains(status), 5000);
		return statuses;
	}

	private static List<PowerStatusActionEnum> list(PowerStatusActionEnum... statuses) {
		return Arrays.asList(statuses);
	}

	@Test
	public void launchStartsBothServicesAndFinishes() {
		// setup() runs the activity from create to resume, and the activity is expected to finish
		// at once after starting the services.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		// The click starts the same two services again, so four starts are expected: PowerService
		// then UiService, twice.
		activity.onButtonClick(null);
		ShadowApplication host = shadowOf(app);
		for (int i = 0; i < 2; i++) {
			assertEquals(PowerService.class.getName(), host.getNextStartedService().getComponent().getClassName());
			assertEquals(UiService.class.getName(), host.getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void theNotificationAsksForTheStatusOnceBound() {
		launch();
		// Only one ENABLED is expected: a powered platform needs no push, so UiService's status
		// request once bound gives the only broadcast.
		assertEquals(list(ENABLED), statuses);
		assertEquals(app.getString(R.string.on_power), text(notificationView(), R.id.title));
	}

	@Test
	public void theNotificationFollowsEachState() {
		// UiService is built alone, with no PowerService, so the notification reacts only to the
		// status broadcasts sent by hand below.
		uiService = Robolectric.buildService(UiService.class).create().get();
		Object[][] expected = {
				// status, icon, title, button, what the button asks for
				{ ENABLED, R.mipmap.ic_icon_blue, R.string.on_power, R.string.off, PowerCtrlActionEnum.SET_POWER_DISABLE },
				{ GRACEFULLY_DISABLED, R.mipmap.ic_icon_red, R.string.off_power, R.string.on, PowerCtrlActionEnum.SET_POWER_ENABLE },
				{ ENABLING, R.mipmap.ic_icon_red, R.string.enable_power, R.string.dots, null },
				{ DISABLING, R.mipmap.ic_icon_blue, R.string.diable_power, R.string.dots, null },
				{ ERROR, R.mipmap.ic_icon_gray, R.string.unknow_power, R.string.retry, PowerCtrlActionEnum.GET_POWER },
				{ UNDEFINED, R.mipmap.ic_icon_gray, R.string.wait, R.string.retry, null },
		};
		for (Object[] state : expected) {
			app.sendBroadcast(new Intent(PowerService.STAT_BROADCAST)
					.putExtra(PowerService.PARAM_STAT, ((PowerStatusActionEnum) state[0]).ordinal()));
			// One pass of the loop idles the main looper so the broadcast is delivered before the
			// notification is read.
			runUntil(() -> true, 0);
			Notification notification = shadowOf(uiService).getLastForegroundNotification();
			View view = notificationView();
			ImageView image = view.findViewById(R.id.image2);
			assertEquals(state[1], shadowOf(image.getDrawable()).getCreatedFromResId());
			// For UNDEFINED only the content view's image is checked, not the small icon.
			if (state[0] != UNDEFINED) {
				assertEquals(state[1], notification.getSmallIcon().getResId());
			}
			assertEquals(app.getString((Integer) state[2]), text(view, R.id.title));
			assertEquals(app.getString((Integer) state[3]), text(view, R.id.onFlashButton));

			// Counting broadcasts before the click separates a button that sends nothing (the
			// dots, and retry in UNDEFINED) from one that sends a control intent.
			int sent = shadowOf(app).getBroadcastIntents().size();
			view.findViewById(R.id.onFlashButton).performClick();
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			if (state[4] == null) {
				assertEquals(sent, broadcasts.size());
			} else {
				Intent control = broadcasts.get(broadcasts.size() - 1);
				assertEquals(PowerService.CTRL_BROADCAST, control.getAction());
				assertEquals(((PowerCtrlActionEnum) state[4]).ordinal(), control.getIntExtra(PowerService.PARAM_CTRL, -1));
			}
		}
	}

	@Test
	public void aStartThatFindsThePlatformOffPushesItsButton() {
		// The platform is off before launch, so the first pass of launch already marks the
		// platform address as unreachable.
		platform.setPowered(false);
		launch();
		// UiService's request for the status may be answered before ENABLING or after it
		List<PowerStatusActionEnum> seen = await(ENABLED);
		assertTrue(seen.indexOf(ENABLING) >= 0 && seen.indexOf(ENABLED) == seen.size() - 1);
		// Exactly one push (one torch lit-then-out cycle), and the torch must be left off
		// afterwards.
		assertEquals(1, ShadowTorch.pushes);
		assertFalse(ShadowTorch.lit);
	}

	@Test
	public void aPlatformThatStaysOffAfterThePushIsAnErrorUntilAsked() {
		// With the looper clock stopped, the periodic check cannot run, so the statuses come only
		// from launch and from the explicit request.
		clockRuns = false;
		platform.setPowered(false);
		// The push is counted, but the platform stays off, so the check after the push finds no
		// answer.
		buttonWorks = false;
		launch();
		List<PowerStatusActionEnum> seen = await(ERROR);
		assertTrue(seen.indexOf(ENABLING) >= 0 && seen.indexOf(ERROR) == seen.size() - 1);
		statuses.clear();
		request(PowerCtrlActionEnum.GET_POWER);
		// A GET reports UNDEFINED and then DISABLED, and the push count shows that no second push
		// was tried.
		assertEquals(list(UNDEFINED, DISABLED), await(DISABLED));
		assertEquals(1, ShadowTorch.pushes);
	}

	@Test
	public void thePeriodicCheckSeesThePlatformGoOffAndOnlyGetIsAnsweredWhileEnabling() {
		launch();
		// The platform is switched off after launch with the clock running, so the periodic check
		// alone has to report DISABLED.
		platform.setPowered(false);
		assertEquals(list(ENABLED, DISABLED), await(DISABLED));

		clockRuns = false;
		// A one-second push keeps the service in ENABLING long enough for the GET and the disable
		// request to arrive during it.
		PowerService.PUSH_BUTTON_ON_MSEC = 1000;
		statuses.clear();
		request(PowerCtrlActionEnum.SET_POWER_ENABLE);
		await(ENABLING);
		request(PowerCtrlActionEnum.GET_POWER);
		runUntil(() -> statuses.size() > 1, 5000);
		request(PowerCtrlActionEnum.SET_POWER_DISABLE);
		// The whole sequence is fixed, and the platform ends powered, so the disable request sent
		// during the push did not switch it off.
		assertEquals(list(ENABLING, ENABLING, ERROR, ENABLED), await(ENABLED));
		assertTrue(platform.isPowered());
	}

	@Test
	public void powerOffGracefullyThroughKlishttpd() throws Exception {
		launch();
		// Installs a second package and broadcasts from its context, so the sender is not this
		// app.
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "org.example.other";
		otherApp.applicationInfo = new ApplicationInfo();
		otherApp.applicationInfo.packageName = otherApp.packageName;
		shadowOf(app.getPackageManager()).installPackage(otherApp);
		app.createPackageContext(otherApp.packageName, 0).sendBroadcast(new Intent(PowerService.CTRL_BROADCAST)
				.putExtra(PowerService.PARAM_CTRL, PowerCtrlActionEnum.SET_POWER_DISABLE.ordinal()));
		runUntil(() -> false, 300);
		// After 300 ms there is still only ENABLED: the other package's disable request caused no
		// state change.
		assertEquals(list(ENABLED), statuses);

		request(PowerCtrlActionEnum.SET_POWER_DISABLE);
		List<PowerStatusActionEnum> seen = await(GRACEFULLY_DISABLED);
		// Only the first three statuses are fixed, because the periodic check may add more once
		// the platform is off.
		assertEquals(list(ENABLED, DISABLING, GRACEFULLY_DISABLED), seen.subList(0, 3));
		assertFalse(platform.isPowered());
		// No torch push is expected: the klish poweroff alone switched the platform off.
		assertEquals(0, ShadowTorch.pushes);
	}

	@Test
	public void powerOffWithTheButtonWhenKlishttpdFailsAndWarn() {
		clockRuns = false;
		launch();
		// With the server stopped, klish calls fail, so the disable has to use the torch button.
		platform.stop();
		request(PowerCtrlActionEnum.SET_POWER_DISABLE);
		assertEquals(list(ENABLED, DISABLING, UNGRACEFULLY_DISABLED), await(UNGRACEFULLY_DISABLED));
		assertEquals(1, ShadowTorch.pushes);
		assertFalse(platform.isPowered());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A separate notification with id 0 carries the alert title that warns of the ungraceful
		// power-off.
		assertEquals(app.getString(R.string.alert),
				shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

		request(PowerCtrlActionEnum.GET_POWER);
		runUntil(() -> statuses.size() > 3, 5000);
		// A later GET repeats UNGRACEFULLY_DISABLED rather than reporting plain DISABLED.
		assertEquals(list(ENABLED, DISABLING, UNGRACEFULLY_DISABLED, UNGRACEFULLY_DISABLED), statuses);
	}

	@Test
	public void powerOffFailsWhenNeitherKlishttpdNorTheButtonWorks() {
		launch();
		platform.stop();
		buttonWorks = false;
		request(PowerCtrlActionEnum.SET_POWER_DISABLE);
		// With klishttpd gone and the button stuck, the disable ends in ERROR and the platform
		// stays on.
		assertEquals(list(ENABLED, DISABLING, ERROR), await(ERROR).subList(0, 3));
		assertTrue(platform.isPowered());
	}

	@Test
	public void aPhoneWithoutAFlashReportsAnError() {
		// This overrides the flash feature that setUp turned on, and it must come before launch
		// reads the feature.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		clockRuns = false;
		launch();
		// The exact launch sequence on a phone with no flash is ERROR, then UNDEFINED, then
		// ENABLED.
		assertEquals(list(ERROR, UNDEFINED, ENABLED), statuses);
		statuses.clear();
		request(PowerCtrlActionEnum.SET_POWER_DISABLE);
		// A disable request now gives only ERROR, with no torch use and the platform still on.
		assertEquals(list(ERROR), await(ERROR));
		assertTrue(platform.isPowered());
		assertEquals(0, ShadowTorch.pushes);
	}
}
