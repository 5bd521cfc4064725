package com.valrotia.android.stock.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.model.AppSettings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import standin.StandInServer;

/** Device registration with the stand-in push server, in tokens sealed with its public key. */
@RunWith(RobolectricTestRunner.class)
public class JwtHelperTest {

	private static Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
		context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getFilesDir(), "plist");
		dir.mkdirs();
		try (FileWriter out = new FileWriter(new File(dir, "config_standin.plist"))) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>PushUrl</key>"
					+ "<string>http://127.0.0.1:" + StandInServer.PORT + "/push/</string></dict></plist>\n");
		}
		AppConfig.settings = new AppSettings();
		AppConfig.settings.load("standin", context);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	private static String send(JSONObject claims, String brokerCode) throws Exception {
		AlertPublicKey key = JwtHelper.fetchPublicKey("068");
		return JwtHelper.sendRequest(JwtHelper.generateJwtToken(key, context, "068", claims), brokerCode);
	}

	@Test
	public void registersChecksAndUnregistersTheDevice() throws Exception {
		context.getSharedPreferences("APP_DATA", 0).edit().putString("USER_NAME", "alice").commit();

		assertEquals("404", send(JwtHelper.buildStatusJson(context, "068", "S1001", "alice", "dev1"), "068"));
		assertEquals("200", send(JwtHelper.buildRegisterJson(context, "S1001", "068", "dev1"), "068"));
		assertEquals("200", send(JwtHelper.buildStatusJson(context, "068", "S1001", "alice", "dev1"), "068"));
		assertEquals("404", send(JwtHelper.buildStatusJson(context, "068", "S1002", "bob", "dev1"), "068"));
		assertEquals("401", send(JwtHelper.buildStatusJson(context, "068", "S1001", "alice", "dev1"), "999"));
		assertEquals("200", send(JwtHelper.buildUnregisterJson(context, "068", "S1001", "alice", "dev1"), "068"));
		assertEquals("404", send(JwtHelper.buildUnregisterJson(context, "068", "S1001", "alice", "dev1"), "068"));
	}
}
