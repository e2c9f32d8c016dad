package cz.drasatia.carsnews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (see README.md), not a test: serves stubs/feed on feed_url's port, launches
 * RssNewsItemListActivity under Robolectric as Android would, prints the list's rows and any toast, saves
 * a screenshot to target/start.png and stops the server. -Dqualifiers=... picks another screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	public static void main(String[] args) {
		final Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		final String qualifiers = System.getProperty("qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		// Robolectric's clock starts in 1970: set it to now, so the rows' dates read as a user sees them.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		final int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.feed_url)).getPort();
		final Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind",
				"127.0.0.1", "--directory", "stubs/feed").redirectErrorStream(true)
				.redirectOutput(new File("target/feed-server.log")).start();
		try {
			Thread.sleep(1000);
			final RssNewsItemListActivity activity = Robolectric.buildActivity(RssNewsItemListActivity.class)
					.setup().get();
			// Volley, the store task and the loader answer from other threads: let the main looper run.
			FeedServer.idleUntil(() -> !FeedServer.rows(activity).isEmpty() || ShadowToast.getLatestToast() != null);
			// Thumbnails arrive after the rows.
			for (int i = 0; i < 50; i++) {
				FeedServer.idle();
			}
			FeedServer.rows(activity).forEach(System.out::println);
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			final View decor = activity.getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			server.destroy();
		}
	}
}
