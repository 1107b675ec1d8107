/*
 * Checks the update offer MainActivity makes at start, against a StubVpnServer whose data
 * directory holds the android.json manifest each test writes. Before and After bracket every test
 * with a fresh server and its shutdown. startWithManifest writes the manifest, imports a profile
 * for the server through a first screen, then opens a second screen and waits for the update-check
 * thread to finish. A manifest with an https url shows the version and notes and opens the url on
 * tap; one whose url uses http and whose notes are empty leaves both update views gone.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check at the start, against the stand-in server's android.json. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private File data;
    private StubVpnServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh temporary directory per test, so each manifest is the only android.json the
        // server can serve.
        data = Files.createTempDirectory("stub-data").toFile();
        server = new StubVpnServer("localhost", 0, 0, Collections.singleton("secret"), Collections.emptySet(),
                data, new File("target/stub-key.p12"), new File("target/stub-trust.p12")).start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Imports a profile for the server, then opens the screen again as at the app's next start. */
    private MainActivity startWithManifest(String manifest) throws Exception {
        Files.write(new File(data, "android.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        // The profile's address is the server's origin and its password is the single secret the
        // server was built with.
        Screen.importFile(Screen.start(), "stub.wvprofile", Screen.wvprofile(server.origin(), "secret"));
        MainActivity activity = Screen.start();
        // The check runs on a thread named update-check. This polls every 50 ms, for at most 20 s,
        // until no live thread has that name, then idles the main looper so whatever the check
        // posted reaches the views.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("update-check"))) {
            Thread.sleep(50);
        }
        Screen.idle();
        return activity;
    }

    @Test
    public void newerBuildIsOffered() throws Exception {
        MainActivity activity = startWithManifest("{\"versionCode\":2,\"version\":\"1.1\",\"url\":\"https://example.net/webveil-1.1.apk\","
                + "\"sha256\":\"" + "0f".repeat(32) + "\",\"notes\":\"Быстрее подключение\"}");
        assertEquals("Доступна версия 1.1: Быстрее подключение", activity.updateView.getText().toString());
        activity.updateButton.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tap must open exactly the manifest's url, unchanged, with ACTION_VIEW.
        assertEquals("https://example.net/webveil-1.1.apk", opened.getDataString());
    }

    @Test
    public void refusedManifestShowsNothing() throws Exception {
        MainActivity activity = startWithManifest("{\"versionCode\":2,\"version\":\"1.1\",\"url\":\"http://example.net/a.apk\","
                + "\"sha256\":\"" + "0f".repeat(32) + "\",\"notes\":\"\"}");
        assertEquals(View.GONE, activity.updateView.getVisibility());
        assertTrue(activity.updateButton.getVisibility() == View.GONE);
    }
}
