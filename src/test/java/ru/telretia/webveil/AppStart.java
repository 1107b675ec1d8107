/*
 * Drives one scripted session of the main screen and reports each step as text, then draws the
 * final window into an image. start() runs the steps in order and calls print() after each one.
 * print() walks the whole view tree through describe(), then reads and dismisses any open alert,
 * so each report shows only what that step left behind. All input comes from system properties.
 * With none set, only the launch report, the later screen report and the image remain.
 */
package ru.telretia.webveil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens MainActivity under Robolectric, prints what the screen shows and writes
 * target/screen.png. Optional steps a user takes, as system properties: webveil.import (files to
 * pick, comma-separated; the screen then opens again, as at the app's next start), webveil.transport and webveil.host (connection settings), webveil.connect
 * (tap connect, grant consent, ping through the interface of an HTTPS profile, tap again).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Screen.start();
        print("Запуск", activity);
        // An unset property gives "", which splits into one blank name that the next line skips.
        // Names are trimmed, so "a.json, b.json" reads two files.
        for (String name : System.getProperty("webveil.import", "").split(",")) {
            if (name.isBlank()) continue;
            File file = new File(name.trim());
            // The import gets only the bare file name, as a user's picked file would carry, and
            // the content decoded as UTF-8.
            Screen.importFile(activity, file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            print("Импорт " + file.getName(), activity);
        }
        if (!System.getProperty("webveil.import", "").isBlank()) {
            // A fresh activity shows whether the imported profiles were stored, rather than what
            // the old screen held in memory.
            activity = Screen.start();
            print("Новый запуск с импортированными профилями", activity);
        }
        // Settings are written before the connect tap, so the session started below uses them.
        ConnectionPrefs prefs = new ConnectionPrefs(activity);
        if (System.getProperty("webveil.transport") != null) prefs.setTransport(System.getProperty("webveil.transport"));
        if (System.getProperty("webveil.host") != null) prefs.setServerHost(System.getProperty("webveil.host"));
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("webveil.connect")) {
            ServiceController<VpnTunnelService> service = Screen.connect(activity);
            // Blocks until the service reports state 2, the state that the report below labels as
            // connected.
            Screen.awaitState(2);
            print("Подключено", activity);
            ProfileStore.Profile profile = new ProfileStore(activity).selected();
            // Only profiles that are neither WireGuard, GTD nor GVC are pinged, since only their
            // traffic returns through the interface.
            if (!profile.isWireGuard() && !profile.isGTD() && !profile.isGVC()) {
                ConnectTest.ping(); // the engine's stand-in carries no traffic; the server's does
                System.out.println("== Эхо-ответ ICMP пришёл через интерфейс VPN " + StubVpnDevice.address);
            }
            Screen.disconnect(activity, service);
            print("Отключено", activity);
        }
        Thread.sleep(1000); // the update check, off the main thread
        // Runs pending main-thread work, so the report below reflects the result of the update
        // check.
        Screen.idle();
        print("Экран", activity);
        // The button is shown only after the check found something. Robolectric records the
        // activity its click starts instead of launching it, so the recorded intent is printed.
        if (activity.updateButton.getVisibility() == View.VISIBLE) {
            activity.updateButton.performClick();
            System.out.println("== Открыто: " + shadowOf(activity).getNextStartedActivity());
        }
        View root = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha, and the NATIVE graphics mode makes draw() render
        // real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Снимок экрана: target/screen.png");
    }

    private static void print(String step, MainActivity activity) {
        StringBuilder text = new StringBuilder("== ").append(step).append('\n');
        describe(activity.getWindow().getDecorView(), text);
        // Screen.dialog() may give null or an alert that is already closed, so only a showing one
        // is reported. Dismissing it keeps the same message from being printed again at the next
        // step.
        AlertDialog dialog = Screen.dialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("[Окно] ").append(shadowOf(dialog).getMessage()).append('\n');
            dialog.dismiss();
        }
        System.out.print(text);
    }

    private static void describe(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so returning here also skips its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Order matters: ConnectionView is checked first, and Button before TextView, because a
        // Button is a TextView and would otherwise print without brackets. TextViews with no text
        // are left out.
        if (view instanceof ConnectionView) text.append("[Кнопка подключения: ").append(view.getContentDescription()).append("]\n");
        else if (view instanceof android.widget.Button) text.append("[").append(((TextView) view).getText()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).length() > 0) text.append(((TextView) view).getText()).append('\n');
        // Recursion is depth-first in child order, so lines follow the order of the view
        // hierarchy.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
