package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seldevan.mer.promo.coupons.ActCouponsVerify;
import com.zxing.android.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A shop QR code held in front of the camera, decoded by zxing, opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

	private static ActScan scanner() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(ActScan.class).setup().get();
	}

	/** Shows the code to the camera as one grey frame; true when the preview was waiting for it. */
	private static boolean show(String code) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
		byte[] y = new byte[m.getWidth() * m.getHeight()];
		for (int i = 0; i < y.length; i++) {
			y[i] = (byte) (m.get(i % m.getWidth(), i / m.getWidth()) ? 0 : 255);
		}
		boolean taken = CameraManager.get().feedFrame(y, m.getWidth(), m.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}

	@Test
	public void couponCodeOpensVerification() throws Exception {
		ActScan scan = scanner();
		assertTrue(show("x03bbg1010CPN123"));
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActCouponsVerify.class.getName(), next.getComponent().getClassName());
		assertEquals("CPN123", next.getStringExtra(ActScan.INTENT_EXTRA_CONT));
		assertTrue(scan.isFinishing());
	}

	@Test
	public void otherCodesOpenNothingAndScanningGoesOn() throws Exception {
		ActScan scan = scanner();
		// another host's coupon, then a code without the label
		assertTrue(show("x03bbg1710CPN123"));
		assertTrue(show("x03abcdef"));
		assertNull(shadowOf(scan).getNextStartedActivity());
		// an update code asks to update the app
		assertTrue(show("113bbgV2"));
		assertNotNull(com.vellerix.mer.TestEnv.dialog());
	}

	@Test
	public void ordinaryCodeWithZeroSecondOpensNothing() throws Exception {
		ActScan scan = scanner();
		// no shop code, though its second character is a zero
		assertTrue(show("10ABC"));
		assertTrue(show("x03abcdef"));
		assertNull(shadowOf(scan).getNextStartedActivity());
	}
}
