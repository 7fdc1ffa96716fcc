/*
 * Runs the app once under Robolectric. Kept files are copied in and the activity is started with a
 * ServiceRunner that also serves AudioCacheService's binder. Once the grid has filled, the
 * playlist status and every non-empty text on screen are printed. Finally the activity and
 * services are shut down and the files are copied back out.
 */
package com.meldavo.CM.music;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command, not a test: launches the launcher activity under Robolectric, the
 * app's host here, with its real services (ServiceRunner), and prints what its screen shows. The
 * app's files are kept in target/app-data between runs, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File kept = new File("target/app-data");
		// Restores the last run's files before the activity starts, so it finds them.
		copyFiles(kept, app.getFilesDir());
		ServiceRunner runner = new ServiceRunner(app, AudioCacheService.class);
		ActivityController<Audioplayer_1594652963_91eaa9f810> controller =
				Robolectric.buildActivity(Audioplayer_1594652963_91eaa9f810.class).setup();
		Audioplayer_1594652963_91eaa9f810 activity = controller.get();
		// Waits up to 10 s; the result is ignored, so the screen is printed even after a timeout.
		runner.runUntil(() -> activity.grid.getAdapter().getItemCount() > 0, 10000);
		// Lets delayed main-thread posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.out.println("Playlist: " + Audioplayer_1594652963_91eaa9f810_PlaylistManager.readStatus(app));
		System.out.println("Screen of " + activity.getString(R.string.app_name) + ":");
		print(activity.getWindow().getDecorView());
		controller.pause().stop().destroy();
		// Services are destroyed before the copy, so files they write while ending are kept.
		runner.destroyAll();
		copyFiles(app.getFilesDir(), kept);
	}

	private static void print(View view) {
		// Empty text views and views of any other kind are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void copyFiles(File from, File to) throws Exception {
		File[] files = from.listFiles();
		to.mkdirs();
		// On the first run the kept folder is missing and listFiles gives null, which is treated
		// as empty; subfolders are not copied.
		for (File file : (files != null ? files : new File[0])) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
