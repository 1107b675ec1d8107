package ru.telretia.webveil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's one screen: the connect button, the profiles, the connection settings and the log. */
public final class MainActivity extends Activity {
    static final int REQUEST_IMPORT = 1;
    static final int REQUEST_REFRESH = 2;
    static final int REQUEST_VPN = 3;
    static final int REQUEST_NOTIFICATIONS = 4;
    /** Choices of ConnectionPrefs.transport(): "" is the automatic choice. */
    static final String[] HTTPS_TRANSPORTS = {"", "ws-pad", "h2-asset", "sse-stream", "udp-mask"};

    private ProfileStore store;
    private ConnectionPrefs prefs;
    ConnectionView connectView;
    TextView statusView;
    TextView detailsView;
    TextView logView;
    TextView updateView;
    Button updateButton;
    LinearLayout profileList;
    Button importButton, settingsButton, renameButton, removeButton, modeButton, serverButton,
            transportButton, refreshButton, logRefreshButton, copyLogButton;

    private interface Action {
        void run() throws Exception;
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState();
            showLog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        store = new ProfileStore(this);
        prefs = new ConnectionPrefs(this);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        connectView = new ConnectionView(this);
        connectView.setOnClickListener(v -> toggleConnection());
        int size = (int) (200 * density);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(connectView, buttonParams);
        statusView = text(root, "");
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        updateView = text(root, "");
        updateView.setVisibility(View.GONE);
        LinearLayout row = row(root);
        updateButton = button(row, "Открыть обновление", null);
        updateButton.setVisibility(View.GONE);

        row = row(root);
        importButton = button(row, "Импорт", v -> pick(REQUEST_IMPORT));
        settingsButton = button(row, "Настройки", v -> showSettings());
        header(root, "Профили");
        profileList = new LinearLayout(this);
        profileList.setOrientation(LinearLayout.VERTICAL);
        root.addView(profileList);
        detailsView = text(root, "");
        row = row(root);
        renameButton = button(row, "Переименовать", v -> rename());
        removeButton = button(row, "Удалить", v -> act(() -> store.remove(selected().id)));
        modeButton = button(row, "Режим", v -> switchMode());
        row = row(root);
        serverButton = button(row, "Сервер", v -> chooseServer());
        transportButton = button(row, "Транспорт", v -> chooseTransport());
        refreshButton = button(row, "Обновить серверы", v -> act(() -> {
            if (!selected().isWireGuard()) throw new IllegalArgumentException("Обновление серверов есть только у профилей WireGuard.");
            pick(REQUEST_REFRESH);
        }));
        header(root, "Журнал");
        row = row(root);
        logRefreshButton = button(row, "Обновить журнал", v -> showLog());
        copyLogButton = button(row, "Копировать журнал", v -> copyLog());
        logView = text(root, "");
        logView.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        ApiCompat.registerReceiver(this, stateReceiver,
                new IntentFilter(VpnTunnelService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        showProfiles();
        showState();
        showLog();
        checkForUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectView.setAnimationActive(true);
    }

    @Override
    protected void onPause() {
        connectView.setAnimationActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private void header(LinearLayout parent, String value) {
        TextView view = text(parent, value);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, (int) (12 * getResources().getDisplayMetrics().density), 0, 0);
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row);
        return row;
    }

    private Button button(LinearLayout row, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setOnClickListener(listener);
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /** Runs one store action; a refusal shows its own message. The screen follows the store after it. */
    private void act(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            error(e.getMessage());
        }
        showProfiles();
        showLog();
    }

    private void error(String message) {
        new AlertDialog.Builder(this).setTitle("Ошибка").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /** The selected profile; with none, the action stops with a message. */
    private ProfileStore.Profile selected() {
        ProfileStore.Profile profile = store.selected();
        if (profile == null) throw new IllegalStateException("Профиль не выбран.");
        return profile;
    }

    private static boolean isHttps(ProfileStore.Profile profile) {
        return !profile.isWireGuard() && !profile.isGTD() && !profile.isGVC();
    }

    private void showProfiles() {
        profileList.removeAllViews();
        List<ProfileStore.Profile> profiles;
        String selectedId;
        try {
            profiles = store.list();
            selectedId = store.selectedId();
        } catch (Exception e) {
            detailsView.setText(e.getMessage());
            return;
        }
        if (profiles.isEmpty()) text(profileList, "Профилей нет: импортируйте файл профиля или приглашение.");
        ProfileStore.Profile current = null;
        for (ProfileStore.Profile profile : profiles) {
            boolean chosen = profile.id.equals(selectedId);
            if (chosen) current = profile;
            TextView item = text(profileList, (chosen ? "● " : "○ ") + profile.name);
            item.setPadding(0, 8, 0, 8);
            if (chosen) item.setTypeface(Typeface.DEFAULT_BOLD);
            item.setOnClickListener(v -> act(() -> {
                store.select(profile.id);
                AppLog.i("Profile selected: " + profile.name);
            }));
        }
        detailsView.setText(current == null ? "" : details(current));
    }

    private static String details(ProfileStore.Profile profile) {
        String mode = "Режим: " + profile.mode;
        if (isHttps(profile)) return mode + " · Адрес: " + profile.address;
        StringBuilder text = new StringBuilder(mode);
        if (profile.isWireGuard()) {
            text.append(" · Сервер: ").append(profile.activeNode.isEmpty() ? profile.wgServer : profile.activeNode);
        }
        return text.append(" · Транспорт: ")
                .append(profile.transport.isEmpty() ? "по умолчанию" : profile.transport).toString();
    }

    private void showState() {
        connectView.setConnectionState(VpnTunnelService.state);
        statusView.setText(VpnTunnelService.status);
    }

    private void showLog() {
        StringBuilder text = new StringBuilder();
        for (AppLog.Entry entry : AppLog.getEntries()) {
            text.append(entry.timeFormatted).append("  ").append(entry.russianText).append('\n');
        }
        logView.setText(text);
    }

    private void copyLog() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Журнал WebVeil", AppLog.getAllAsText()));
    }

    private void pick(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) startVpn();
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        act(() -> {
            String text = readText(uri);
            if (requestCode == REQUEST_REFRESH) {
                ProfileStore.Profile profile = selected();
                store.updateInvite(profile.id, InviteParser.mergeRefresh(profile.inviteJson, text));
                return;
            }
            String format;
            try {
                format = InviteParser.formatOf(text);
            } catch (Exception notJson) {
                format = "";
            }
            if ("webveil-profile".equals(format)) store.importJson(text, displayName(uri));
            else store.importInvite(text, displayName(uri));
            AppLog.s("Profile imported");
        });
    }

    /** Reads at most one byte past the store's 64 KB limit, so an oversized file still meets its message. */
    private String readText(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("Не удалось открыть файл.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (bytes.size() <= 64 * 1024 && (read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
            // Not every provider answers; the path's last segment stands in.
        }
        return uri.getLastPathSegment();
    }

    private void rename() {
        ProfileStore.Profile profile = store.selected();
        if (profile == null) {
            error("Профиль не выбран.");
            return;
        }
        EditText input = new EditText(this);
        input.setText(profile.name);
        new AlertDialog.Builder(this).setTitle("Название профиля").setView(input)
                .setPositiveButton("Сохранить", (d, w) -> act(() -> store.rename(profile.id, input.getText().toString())))
                .setNegativeButton("Отмена", null).show();
    }

    private void switchMode() {
        act(() -> {
            ProfileStore.Profile profile = selected();
            String mode = "proxy".equals(profile.mode) ? "tunnel" : "proxy";
            store.setMode(profile.id, mode);
            AppLog.i("Mode changed: " + mode);
        });
    }

    private void chooseServer() {
        act(() -> {
            ProfileStore.Profile profile = selected();
            if (!profile.isWireGuard()) throw new IllegalArgumentException("Выбор сервера есть только у профилей WireGuard.");
            List<InviteParser.NodeEntry> nodes = store.profileNodes(profile.id);
            String[] labels = new String[nodes.size()];
            for (int i = 0; i < labels.length; i++) {
                InviteParser.NodeEntry node = nodes.get(i);
                labels[i] = node.location.isEmpty() ? node.server : node.server + " — " + node.location;
            }
            new AlertDialog.Builder(this).setTitle("Сервер")
                    .setItems(labels, (d, which) -> act(() -> store.selectNode(profile.id, nodes.get(which).server)))
                    .show();
        });
    }

    private void chooseTransport() {
        act(() -> {
            ProfileStore.Profile profile = selected();
            List<String> choices = new ArrayList<>();
            if (profile.isWireGuard()) choices.add("wireguard");
            if (profile.isGTD()) choices.add("gtd");
            if (profile.isGVC()) choices.add("gvc");
            if (choices.isEmpty()) throw new IllegalArgumentException("У профиля нет транспорта канала.");
            new AlertDialog.Builder(this).setTitle("Транспорт канала")
                    .setItems(choices.toArray(new String[0]),
                            (d, which) -> act(() -> store.setTransport(profile.id, choices.get(which))))
                    .show();
        });
    }

    private void showSettings() {
        String current = prefs.transport();
        int checked = 0;
        String[] labels = HTTPS_TRANSPORTS.clone();
        labels[0] = "Автоматически";
        for (int i = 0; i < HTTPS_TRANSPORTS.length; i++) if (HTTPS_TRANSPORTS[i].equals(current)) checked = i;
        int[] choice = {checked};
        EditText host = new EditText(this);
        host.setHint("Адрес сервера (host или host:port)");
        host.setText(prefs.serverHost());
        new AlertDialog.Builder(this).setTitle("Транспорт HTTPS и адрес сервера")
                .setSingleChoiceItems(labels, checked, (d, which) -> choice[0] = which)
                .setView(host)
                .setPositiveButton("Сохранить", (d, w) -> {
                    prefs.setTransport(HTTPS_TRANSPORTS[choice[0]]);
                    prefs.setServerHost(host.getText().toString());
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void toggleConnection() {
        if (VpnTunnelService.state != 0) {
            startService(new Intent(this, VpnTunnelService.class).setAction(VpnTunnelService.ACTION_DISCONNECT));
            return;
        }
        if (store.selected() == null) {
            error("Профиль не выбран.");
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && ApiCompat.checkPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ApiCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQUEST_VPN);
        else startVpn();
    }

    private void startVpn() {
        startForegroundService(new Intent(this, VpnTunnelService.class).setAction(VpnTunnelService.ACTION_CONNECT));
    }

    /** Off the main thread: the selected HTTPS profile's server is asked for a newer build. */
    private void checkForUpdate() {
        ProfileStore.Profile profile;
        try {
            profile = store.selected();
        } catch (Exception e) {
            return;
        }
        if (profile == null || !isHttps(profile)) return;
        String host = TlsHttp.authority(URI.create(prefs.applyToAddress(profile.address)));
        new Thread(() -> {
            UpdateCheck.Release release = UpdateCheck.fetch(host, 10_000, 10_000);
            long versionCode;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            if (!UpdateCheck.isNewer(release, (int) versionCode)) return;
            runOnUiThread(() -> {
                updateView.setText("Доступна версия " + release.version + ": " + release.notes);
                updateView.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setOnClickListener(v ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.url))));
            });
        }, "update-check").start();
    }
}
