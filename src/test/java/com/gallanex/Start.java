/*
 * Launches the main screen through VoiceChangerTest.launch, draws its decor view into an ARGB_8888
 * bitmap the size of the window, and compresses it to PNG at quality 100. It makes no checks of
 * its own beyond those inside launch.
 */
package com.gallanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on Robolectric with an SD card mounted, and writes what
 * the screen shows to target/voicechanger.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {

	@Test
	public void start() throws Exception {
		// With no mounted card the main screen disables its buttons, as startWithAndWithoutSdCard
		// shows, so the picture would show that state instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoiceChanger activity = VoiceChangerTest.launch();
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the decor view draws the top-level view of the window into the bitmap.
		screen.draw(new Canvas(shot));
		// FileOutputStream does not create folders, so the target directory must already exist.
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/voicechanger.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
