package ru.telretia.webveil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Проверка обновлений приложения по манифесту
 * {@code /assets/runtime/android.json} на заданном хосте.
 *
 * Манифест проходит строгую проверку: неверное поле отбрасывает его целиком.
 */
public final class UpdateCheck {
    /** Потолок размера тела манифеста. */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;

    private static final Pattern VERSION_RE = Pattern.compile("^[0-9A-Za-z][0-9A-Za-z._+-]{0,15}$");
    private static final Pattern SHA_RE = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Снимок последнего известного релиза из манифеста.
     *
     * @param versionCode монотонный код сборки — то, что сравнивается
     * @param version     человекочитаемое имя версии (только показ)
     * @param url         https-ссылка на сборку
     * @param sha256      sha256 сборки в нижнем hex
     * @param notes       однострочный текст обновления для пользователя
     */
    public static final class Release {
        public final int versionCode;
        public final String version;
        public final String url;
        public final String sha256;
        public final String notes;

        Release(int versionCode, String version, String url, String sha256, String notes) {
            this.versionCode = versionCode;
            this.version = version;
            this.url = url;
            this.sha256 = sha256;
            this.notes = notes;
        }
    }

    private UpdateCheck() {}

    /** Сходить за манифестом. Любая ошибка — null. */
    public static Release fetch(String runtimeHost,
                                int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    "https://" + runtimeHost + "/assets/runtime/android.json").openConnection();
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[2048];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    if (buf.size() + n > MAX_MANIFEST_BYTES) return null;
                    buf.write(chunk, 0, n);
                }
            }
            return parse(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Парсит и валидирует манифест; битое/чужое поле роняет весь манифест в null. */
    static Release parse(String body) {
        try {
            InviteParser.Reader reader = new InviteParser.Reader(body);
            Object parsed = reader.readValue();
            reader.end();
            if (!(parsed instanceof Map)) return null;
            Map<?, ?> m = (Map<?, ?>) parsed;
            Object codeObj = m.get("versionCode");
            if (!(codeObj instanceof Number)) return null;
            int versionCode = ((Number) codeObj).intValue();
            if (versionCode <= 0) return null;
            String version = stringOf(m.get("version"));
            if (!VERSION_RE.matcher(version).matches()) return null;
            String url = stringOf(m.get("url"));
            if (!url.startsWith("https://") || url.length() > 256) return null;
            String sha256 = stringOf(m.get("sha256"));
            if (!SHA_RE.matcher(sha256).matches()) return null;
            String notes = stringOf(m.get("notes"));
            if (notes.getBytes(StandardCharsets.UTF_8).length > 512) return null;
            for (int i = 0; i < notes.length(); i++) {
                char c = notes.charAt(i);
                if (c < 0x20 || c == 0x7F) return null;
            }
            return new Release(versionCode, version, url, sha256, notes);
        } catch (Exception e) {
            return null;
        }
    }

    /** true, если манифест заявляет строго более новую сборку. */
    public static boolean isNewer(Release release, int currentVersionCode) {
        return release != null && release.versionCode > currentVersionCode;
    }

    private static String stringOf(Object o) {
        return o instanceof String ? (String) o : "";
    }
}
