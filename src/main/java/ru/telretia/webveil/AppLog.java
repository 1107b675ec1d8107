/*
 * Keeps an in-memory list of at most 500 log entries, each pairing the raw English message with a
 * Russian display text picked by substring rules. Each entry is also appended to a log file once
 * init has set its path, and is mirrored to logcat. One lock guards the list, the shared date
 * formatters and the file writes. Before init, file output is skipped, but in-memory and logcat
 * logging still work.
 */
package ru.telretia.webveil;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class AppLog {
    public static final int LEVEL_INFO = 0;
    public static final int LEVEL_SUCCESS = 1;
    public static final int LEVEL_ERROR = 2;

    private static final String TAG = "WebVeil";
    private static final Object LOCK = new Object();
    /**
     * When the 501st entry arrives, the oldest is removed first, so the list never holds more than
     * 500.
     */
    private static final int MAX_ENTRIES = 500;
    /**
     * Checked before each write, so the file can grow past this by the lines appended before the
     * next check.
     */
    private static final int MAX_FILE_SIZE = 512 * 1024; // 512 KB

    private static final LinkedList<Entry> ENTRIES = new LinkedList<>();
    /**
     * Both formatters are shared across threads, so they are only used under LOCK.
     */
    private static final SimpleDateFormat TIME_FMT =
            new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat FULL_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Stays null until init succeeds; writeToFile skips file output while it is null.
     */
    private static File logFile = null;

    public static final class Entry {
        public final long timestamp;
        public final int level;
        public final String timeFormatted;
        public final String russianText;
        public final String rawText;

        public Entry(long ts, int lvl, String formattedTime, String translated, String raw) {
            timestamp = ts;
            level = lvl;
            timeFormatted = formattedTime;
            russianText = translated;
            rawText = raw;
        }
    }

    /**
     * Only the first call with a non-null context sets the path, and later calls keep it; the
     * application context's files directory is used when one is available.
     */
    public static void init(Context context) {
        synchronized (LOCK) {
            if (context != null && logFile == null) {
                File dir = context.getApplicationContext() != null
                        ? context.getApplicationContext().getFilesDir()
                        : context.getFilesDir();
                logFile = new File(dir, "webveil.log");
            }
        }
    }

    public static void i(String en) { log(LEVEL_INFO, en); }
    public static void s(String en) { log(LEVEL_SUCCESS, en); }
    public static void e(String en) { log(LEVEL_ERROR, en); }

    public static void log(int level, String en) {
        // Null, empty or whitespace-only messages are dropped everywhere: not kept in memory, not
        // written to the file, not sent to logcat.
        if (en == null || en.trim().isEmpty()) return;

        long now = System.currentTimeMillis();
        Date d = new Date(now);
        String time;
        String fullTime;

        synchronized (LOCK) {
            time = TIME_FMT.format(d);
            fullTime = FULL_FMT.format(d);
        }

        // Translation runs outside the lock to keep the locked sections short.
        String ru = formatRussian(en);
        Entry entry = new Entry(now, level, time, ru, en);

        // Trimming, appending and the file write share one locked block, so file lines follow list
        // order. That order can differ from timestamp order, because the time is read before the
        // lock is taken.
        synchronized (LOCK) {
            if (ENTRIES.size() >= MAX_ENTRIES) ENTRIES.removeFirst();
            ENTRIES.addLast(entry);

            // запись в файл
            writeToFile(fullTime, level, ru, en);
        }

        // Logcat always gets the raw English text; success and info both go to the info level.
        if (level == LEVEL_ERROR) Log.e(TAG, en);
        else Log.i(TAG, en);
    }

    /**
     * Returns a copy, so callers can iterate it without the lock while logging continues.
     */
    public static List<Entry> getEntries() {
        synchronized (LOCK) {
            return new ArrayList<>(ENTRIES);
        }
    }

    public static String getAllAsText() {
        StringBuilder sb = new StringBuilder();
        synchronized (LOCK) {
            // For example, an error at 14:03:07 with "Server unreachable" renders as "14:03:07
            // [ERR] Сервер недоступен"; any level other than 1 or 2 is tagged INF.
            for (Entry e : ENTRIES) {
                String tag;
                switch (e.level) {
                    case LEVEL_ERROR: tag = "[ERR] "; break;
                    case LEVEL_SUCCESS: tag = "[OK]  "; break;
                    default: tag = "[INF] "; break;
                }
                sb.append(e.timeFormatted).append(" ")
                        .append(tag).append(e.russianText).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Called only from log while LOCK is held.
     */
    private static void writeToFile(String fullTime, int level, String ru, String en) {
        File f = logFile;
        if (f == null) return;
        try {
            // ротация если файл > MAX_FILE_SIZE
            if (f.exists() && f.length() > MAX_FILE_SIZE) {
                File old = new File(f.getPath() + ".old");
                if (old.exists()) old.delete();
                f.renameTo(old);
            }
            String lvl = level == LEVEL_ERROR ? "ERROR" : level == LEVEL_SUCCESS ? "SUCCESS" : "INFO";
            // For example, "2024-05-01 10:00:00 [INFO] Канал WebSocket активен (WebSocket
            // connected)".
            String line = fullTime + " [" + lvl + "] " + ru + " (" + en + ")\n";
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                fos.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rules are checked in order and the first match wins; text that matches no rule is returned
     * unchanged. Some patterns are Cyrillic, so messages already in Russian map to the same
     * display text.
     */
    public static String formatRussian(String en) {
        if (en == null) return "";
        if (en.contains("Creating Wintun adapter") || en.contains("Creating VPN interface"))
            return "Создание VPN-интерфейса...";
        if (en.contains("VPN interface created") || en.contains("Wintun adapter created"))
            return "Сетевой интерфейс VPN создан";
        if (en.contains("Session authorized") || en.contains("Request a session"))
            return "Авторизация сессии на сервере...";
        if (en.contains("Session active") || en.contains("session token received"))
            return "Сессия подтверждена сервером";
        if (en.contains("WebSocket channel active") || en.contains("WebSocket connected"))
            return "Канал WebSocket активен";
        if (en.contains("HTTPS fallback active"))
            return "Канал HTTPS fallback активен";
        if (en.contains("Tunnel active") || en.contains("VPN подключен"))
            return "VPN подключен. Трафик защищён";
        if (en.contains("Proxy server listening") || en.contains("Proxy active"))
            return "Прокси-сервер запущен на 1080 (SOCKS5 / HTTP)";
        if (en.contains("Disconnecting") || en.contains("Отключение"))
            return "Отключение туннеля, очистка...";
        if (en.contains("WorkerLoop completed") || en.contains("Disconnected"))
            return "Сессия завершена (ОФЛАЙН)";
        if (en.contains("Profile imported") || en.contains("ImportProfileFile succeeded"))
            return "Профиль успешно добавлен";
        if (en.contains("Profile selected:") || en.contains("ActivateProfile:"))
            return "Выбран профиль: " + extractParam(en);
        if (en.contains("Mode changed:") || en.contains("SetMode:"))
            return "Режим изменён: " + extractParam(en);
        if (en.contains("Proxy client connected"))
            return "Клиент подключен к прокси 1080";
        if (en.contains("Proxy connection established"))
            return "Прокси: туннель к целевому узлу открыт";
        if (en.contains("Server unreachable") || en.contains("Сервер недоступен"))
            return "Сервер недоступен";
        if (en.contains("Profile expired") || en.contains("срок доступа истёк"))
            return "Профиль отключён или срок доступа истёк";
        if (en.contains("Reconnect attempt") || en.contains("Восстановление связи"))
            return "Восстановление связи...";
        return en;
    }

    /**
     * Returns the trimmed text after the first colon, e.g. "SetMode: proxy" gives "proxy"; with no
     * colon, or a colon as the last character, the whole message is returned.
     */
    private static String extractParam(String en) {
        int idx = en.indexOf(':');
        if (idx >= 0 && idx < en.length() - 1) {
            return en.substring(idx + 1).trim();
        }
        return en;
    }
}
