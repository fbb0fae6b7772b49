/*
 * Exercises screens that need no server. A picked ring is played as notification 1 and is still
 * picked when the screen is opened again. The instructions pager has six pages, and the new-user
 * course opens its video URL with ACTION_VIEW.
 */
package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.vellerix.mer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens that work on the device alone: the new-order ring, the instructions, the course videos. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	@Test
	public void ringPickedIsPlayedAndKept() {
		ChangeRingActivity act = Robolectric.buildActivity(ChangeRingActivity.class).setup().get();
		act.findViewById(R.id.id_rela_ring_nature).performClick();
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sample ring is posted as notification id 1, with the picked sound as its sound URI.
		Notification sample = shadowOf(nm).getNotification(1);
		assertEquals("android.resource://" + act.getPackageName() + "/" + R.raw.nature, sample.sound.toString());

		// A second instance reads the kept choice, so only the nature tick shows.
		ChangeRingActivity again = Robolectric.buildActivity(ChangeRingActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.id_image_ring_nature).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.id_image_ring_defult).getVisibility());
	}

	@Test
	public void instructionsHaveSixPages() {
		ActInstruction act = Robolectric.buildActivity(ActInstruction.class).setup().get();
		ViewPager vp = act.findViewById(R.id.act_instruction_ims);
		assertEquals(6, vp.getAdapter().getCount());
	}

	@Test
	public void courseOpensItsVideo() {
		ActCourse act = Robolectric.buildActivity(ActCourse.class).setup().get();
		act.findViewById(R.id.ca_new_user).performClick();
		Intent video = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// The video is handed to another app as a VIEW intent on this URL.
		assertEquals("http://f.shop.example/video/newShopUser.mp4", video.getDataString());
	}
}
