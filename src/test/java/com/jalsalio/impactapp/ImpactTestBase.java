/*
 * Gives every test a newly started app and a stub server. Before each test it nulls three static
 * singleton fields through reflection and destroys the image loader. It then reruns the
 * Application's onCreate and starts an ImpactServer on the port of the client's server URL,
 * keeping that server's files under a JUnit temporary folder. Subclasses drive screens through
 * helpers that idle Robolectric's main looper so posted work runs. The helpers also register a
 * user against the stub server, give the device a GPS fix and pop the activity intents that were
 * started. The server is stopped after every test.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalsalio.impactmob.db.ImpactDBHelper;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqRegistration;
import com.jalsalio.impactmob.net.model.ResRegistration;
import com.jalsalio.stubserver.ImpactServer;
import com.jalsalio.utils.DBTable;
import com.jalsalio.utils.ImpactPrefManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets the app as Android starts it, with the singletons of an earlier test cleared, and
 * a fresh server stand-in on the port that the impact.server setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImpactTestBase {

	/**
	 * JUnit creates the folder before each test and deletes it afterwards, so the server's storage
	 * and every test file last for one test only.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Robolectric's Application for the current test, cast to the app's class; it is replaced
	 * before every test.
	 */
	protected AppImpact app;
	protected ImpactServer server;

	@Before
	public void startAppAndServer() throws Exception {
		// The pref manager, database helper and table helper are static; nulling them means
		// onCreate below builds them again for this test, instead of keeping the ones from an
		// earlier test.
		clear(ImpactPrefManager.class, "instance");
		clear(ImpactDBHelper.class, "instance");
		clear(DBTable.class, "db");
		// The image loader is a process-wide singleton too, so it is torn down and none of its
		// earlier setup carries into this test.
		ImageLoader.getInstance().destroy();
		app = (AppImpact) RuntimeEnvironment.getApplication();
		// Robolectric has already created the Application, but this second onCreate runs after the
		// singletons were cleared, so their setup happens again.
		app.onCreate();
		// The port is parsed from the URL the client will call, so its requests reach this server;
		// a URL ending in :8080 gives port 8080, and a URL with no port gives -1.
		server = new ImpactServer(URI.create(ImpactClient.getServerUrl()).getPort(), tmp.newFolder("server"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Sets a static field, private or not, to null by name; getDeclaredField throws
	 * NoSuchFieldException if the field is renamed, which then fails every test at setup.
	 */
	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds, as background tasks report back. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Allows 10 s in all: each round idles the main looper so that callbacks posted by
		// background tasks run, then checks the condition. Once the deadline has passed, the
		// assertion fails with "timed out". The 20 ms sleep gives worker threads time between
		// rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Builds a complete registration with fixed values and the current device ID; only the email
	 * varies, so a test can register the same person twice or a second person.
	 */
	protected static ReqRegistration registration(String email) {
		ReqRegistration req = new ReqRegistration();
		req.setSurname("Ms.");
		req.setUsername("Ada");
		req.setLastname("Lovelace");
		req.setHouse("Ockham Park");
		req.setStreet("St James's Square");
		req.setCity("London");
		req.setCountry("UK");
		req.setPostcode("SW1Y");
		req.setEmail(email);
		req.setPhone("0123456");
		req.setLocation("");
		req.setDeviceId(AppImpact.getPrefManager().getDeviceID());
		req.setDateOfBirth(new Date(0));
		req.setGender(ReqRegistration.Gender.FEMALE);
		return req;
	}

	/** Registers a user on the server and stores the credentials with the given status. */
	protected UserCredentials signIn(UserCredentials.LogInStatus status) throws Exception {
		ReqRegistration req = registration("ada@example.org");
		// The user is registered for real on the stub server, so the user id, and any passcode the
		// server keeps, come from there.
		ResRegistration res = ImpactClient.register(req);
		UserCredentials user = new UserCredentials(res, status);
		AppImpact.getPrefManager().setUserCredentials(user);
		AppImpact.getPrefManager().setUserRegistration(req);
		// The credentials are read back from preferences rather than returned as built, so the
		// test holds what the app itself will read.
		return AppImpact.getPrefManager().getUserCredentials();
	}

	/** Gives the device a last known position, as the location provider would. */
	protected void setLocation(double latitude, double longitude) {
		// Granting fine location first lets code that checks the permission go on to read the fix.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// simulateLocation records the fix as the provider's last known location and hands it to
		// any registered listeners.
		shadowOf(manager).simulateLocation(location);
	}

	/** Presses the positive button of the dialog fragment shown under the tag. */
	protected static void pressOk(FragmentActivity activity, String tag) {
		// Idling first completes a pending fragment transaction; if nothing is shown under the
		// tag, the fragment is null and the next line throws.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled again so work posted by the button's listener runs before the test checks its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStarted() {
		// Each call removes one intent from Robolectric's list of started activities and returns
		// null once none remain.
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String className(Intent intent) {
		// An implicit intent has no component, and this throws NullPointerException for it.
		return intent.getComponent().getClassName();
	}
}
