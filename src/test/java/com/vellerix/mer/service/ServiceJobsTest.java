/*
 * Robolectric tests for the services that login starts. They check that login starts Service1 and
 * MyMqttService, and that destroying Service1 starts Service2 and the reverse. They check that a
 * new-order push raises one notification and that a repeated push raises none. Two tests check
 * what text-to-speech says: once for a paid pay-code order and once for a speaker command
 * published to the MQTT broker named by the bbg.mqtt property.
 */
package com.vellerix.mer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.NotificationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.receiver.PushMessageReceiver;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** The services that login starts: order polling that restarts itself, and the MQTT speaker feed. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	/**
	 * Drains the shadow's queue of started-service intents, so a second call sees only services
	 * started after the first call.
	 */
	private static List<String> startedServices(android.content.ContextWrapper from) {
		List<String> names = new ArrayList<String>();
		// getNextStartedService removes the intent it returns and gives null once the queue is
		// empty, which ends the loop.
		for (Intent i; (i = shadowOf(from).getNextStartedService()) != null; ) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	@Test
	public void loginStartsServicesThatRestartEachOther() throws Exception {
		LoginActivity login = TestEnv.login();
		// The login shadow records every startService call made during login, in order.
		List<String> started = startedServices(login);
		assertTrue(started.contains(Service1.class.getName()));
		assertTrue(started.contains(MyMqttService.class.getName()));

		// The command is started before destroy so the service runs its whole life cycle; destroy
		// is the step expected to start the partner service.
		ServiceController<Service1> s1 = Robolectric.buildService(Service1.class).create().startCommand(0, 1);
		s1.destroy();
		// The partner start is recorded on the destroyed service's own context, so its shadow is
		// the one drained.
		assertTrue(startedServices(s1.get()).contains(Service2.class.getName()));
		ServiceController<Service2> s2 = Robolectric.buildService(Service2.class).create().startCommand(0, 1);
		s2.destroy();
		assertTrue(startedServices(s2.get()).contains(Service1.class.getName()));
	}

	/** A new-order push makes the order service poll: the seeded order's message shows the notice, a poll with nothing newer none. */
	@Test
	public void newOrderPushShowsTheNotice() throws Exception {
		TestEnv.login();
		Application app = RuntimeEnvironment.getApplication();
		// the device plays the notice's ring
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Only created, not started: the test expects creation alone to let the service react to
		// the push broadcast.
		Robolectric.buildService(Service1.class).create();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Intent push = new Intent(PushMessageReceiver.ACTION_MESSAGE_RECEIVED).putExtra(PushMessageReceiver.EXTRA_EXTRA, "{\"orderId\":8001,\"type\":1}");
		app.sendBroadcast(push);
		TestEnv.waitFor("new-order notice", () -> shadowOf(nm).size() == 1);
		// Lets the posted work from the first push finish before the notification count is
		// cleared.
		shadowOf(Looper.getMainLooper()).idle();
		nm.cancelAll();
		// The same push again; the seeded order has already been shown, so this poll finds nothing
		// newer.
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// Background loopers are idled too, so any poll they run ends before the count of zero is
		// checked.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		assertEquals(0, shadowOf(nm).size());
	}

	/** The pay-code notice speaks each paid pay-code order with its amount. */
	@Test
	public void paidPayCodeOrderIsSpokenWithItsAmount() throws Exception {
		TestEnv.login();
		Robolectric.buildService(ServiceNotice.class).create();
		// the speech engine is ready
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		TestEnv.waitFor("spoken", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null);
		// The expected text is built from the seeded order's amount.
		assertEquals("Paid 20 yuan. ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void speakerCommandFromBrokerIsSpoken() throws Exception {
		TestEnv.login();
		Application app = RuntimeEnvironment.getApplication();
		// the host binds paho's service for the app's client, as Android would
		MqttService paho = Robolectric.buildService(MqttService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.onBind(new Intent()));
		MyMqttService mqtt = Robolectric.buildService(MyMqttService.class).create().startCommand(0, 1).get();
		// Waits until the service's client reports a connection, so the publish below has a
		// subscriber.
		TestEnv.waitFor("connected", mqtt::isMqttConnected);

		// MemoryPersistence keeps the client's in-flight state in memory, so it writes no files.
		MqttClient shop = new MqttClient(System.getProperty("bbg.mqtt"), "test-payer", new MemoryPersistence());
		shop.connect();
		try {
			// head, command 1 (paid), sequence, amount 1250 (big endian), checksum
			byte[] cmd = {0x55, 0x01, 0x07, 0, 0, 0x04, (byte) 0xE2, 0};
			// The last byte sums every earlier byte and wraps to 8 bits: 85+1+7+0+0+4+(byte)0xE2 =
			// 85+1+7+4−30 = 67.
			for (int i = 0; i < cmd.length - 1; i++) {
				cmd[cmd.length - 1] += cmd[i];
			}
			// This has to be the topic MyMqttService takes for this shop's server prefix and id,
			// or nothing arrives.
			String topic = "spk/" + AppContext.utils.getPreServer() + ShopBean.getIns().getId() + "/cmd";
			long end = System.currentTimeMillis() + 10000;
			// The message is published again about every 200 ms, because one sent before the
			// subscription takes effect is lost. The assert on the ten-second deadline ends the
			// loop.
			while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null
					|| shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() == null) {
				assertTrue("nothing spoken", System.currentTimeMillis() < end);
				shop.publish(topic, new MqttMessage(cmd));
				TestEnv.waitFor("a moment", () -> true);
				Thread.sleep(200);
			}
		} finally {
			shop.disconnect();
		}
		// The amount 1250 is expected to be spoken as 12.5, that is in hundredths.
		assertEquals("小店通到账12.5元", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}
}
