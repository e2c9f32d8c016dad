package cz.drasatia.carsnews;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			// Volley, the store task and the loader answer from other threads: let the main looper run.
			for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0)
					&& ShadowToast.getLatestToast() == null; i++) {
				idle(50);
			}
			// Thumbnails arrive after the rows.
			for (int i = 0; i < 20; i++) {
				idle(50);
			}
			final ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				final View row = adapter.getView(i, null, list);
				System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
						+ ((TextView) row.findViewById(android.R.id.text2)).getText());
			}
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

	private static void idle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(millis);
	}
}
