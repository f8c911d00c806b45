package com.gallanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerTest {

	static VoiceChanger launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gallanex");
		assertEquals(VoiceChanger.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(VoiceChanger.class, launch).setup().get();
	}

	static boolean clickable(VoiceChanger a, int id) {
		return a.findViewById(id).isClickable();
	}

	@Test
	public void startWithAndWithoutSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoiceChanger a = launch();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "recorder").isDirectory());
		assertFalse(clickable(a, R.id.bt_play));
		assertTrue(clickable(a, R.id.bt_record));
		assertTrue(clickable(a, R.id.bt_list));
		assertEquals("", ((TextView) a.findViewById(R.id.FileName)).getText().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a = launch();
		assertEquals("SDcard not find", ShadowToast.getTextOfLatestToast());
		assertFalse(clickable(a, R.id.bt_play));
		assertFalse(clickable(a, R.id.bt_record));
		assertFalse(clickable(a, R.id.bt_list));
	}
}
