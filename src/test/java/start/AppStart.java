package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.QuoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ph.com.utrade.stock.R;

import standin.KeyStoreStandIn;
import standin.StandInServer;

/**
 * The program's start on this machine, doing the host's part only: it runs the stand-in server, installs the stand-in
 * keystore, launches the manifest's launcher activity in Robolectric, follows each activity the app starts as the
 * launcher would, prints each screen reached with its visible text, and saves a picture of the last one as
 * target/last-screen.png.
 * Run with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** How long the app may stay on one screen, doing its work, before the start stops following it. */
	private static final long QUIET_MILLIS = 15000;

	/** The names of the app's background threads. */
	private static final List<String> BACKGROUND_THREADS = Arrays.asList("QuoteStream", "QuoteRefresher2", "QuoteRefresher",
			"LoadingIndicator", "TradeRefreshThread");

	@Test
	public void start() throws Exception {
		Activity last = follow(null);
		System.out.println(screenText(last));
		save(last, "target/last-screen.png");
	}

	/**
	 * Launches the launcher activity and follows the activities the app starts, until one of class {@code until}
	 * is reached (when not null) or the app stays on one screen for QUIET_MILLIS; returns the last activity.
	 */
	public static Activity follow(Class<? extends Activity> until) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), until);
	}

	/** Starts the app cold with {@code intent} (the launcher's, or a link's) and follows it as {@link #follow(Intent, Class)} does. */
	public static Activity launch(Intent intent, Class<? extends Activity> until) throws Exception {
		stopBackgroundWork();
		StandInServer.start(StandInServer.PORT);
		KeyStoreStandIn.install();
		return follow(intent, until);
	}

	/**
	 * Opens the activity of {@code intent} (none when null) and follows the activities the app starts from there, as
	 * {@link #follow(Class)} does; returns the last activity opened, or null when none was.
	 */
	public static Activity follow(Intent intent, Class<? extends Activity> until) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity current = null;
		long since = System.currentTimeMillis();
		while (true) {
			if (intent != null && intent.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(type, intent).setup().get();
				System.out.println(screenText(current));
				if (type == until) return current;
				since = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - since > QUIET_MILLIS) {
				return current;
			} else {
				Thread.sleep(100);
			}
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	/**
	 * Ends the app's background threads (pollers, refreshers, streams) left by an earlier run in this process, as the
	 * end of the app's process would: each of them returns when interrupted.
	 */
	public static void stopBackgroundWork() {
		for (Thread thread : backgroundWork()) {
			thread.interrupt();
		}
	}

	/** The app's background threads that run. */
	public static List<Thread> backgroundWork() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (BACKGROUND_THREADS.contains(thread.getName())) threads.add(thread);
		}
		return threads;
	}

	/** Logs in on the login screen as {@code user} and follows the app on to the quote screen, which it returns. */
	public static Activity login(String user, String password) throws Exception {
		return login(follow(LoginActivity.class), user, password, QuoteActivity.class);
	}

	/** Logs in on the login screen {@code login} as {@code user} and follows the app on to a screen of class until. */
	public static Activity login(Activity login, String user, String password, Class<? extends Activity> until) throws Exception {
		((EditText) login.findViewById(R.id.nameField)).setText(user);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return follow(null, until);
	}

	/** Runs the app's main thread until {@code condition} holds or QUIET_MILLIS pass; returns whether it holds. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long since = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() - since > QUIET_MILLIS) return false;
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	/** The screen's name and the text of its visible views, and of the dialog shown over it, if any. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		addText(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("-- dialog\n");
			addText(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void addText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				addText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static void save(Activity activity, String path) throws IOException {
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
