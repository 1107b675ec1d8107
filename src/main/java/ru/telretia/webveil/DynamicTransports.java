package ru.telretia.webveil;

import android.content.Context;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DynamicTransports {

    public static final class ManifestEntry {
        public final String id;
        public final String name;
        public final String description;
        public final int priority;
        public final String dllName;
        public final String dllUrl;
        public final String sha256;
        public ManifestEntry(String id, String name, String description, int priority, String dllName, String dllUrl, String sha256) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.priority = priority;
            this.dllName = dllName;
            this.dllUrl = dllUrl;
            this.sha256 = sha256 != null ? sha256.toLowerCase() : "";
        }
    }

    private final Context context;
    private final File modulesDir;
    private final List<Transport> availableTransports = new ArrayList<>();
    /** Transports loaded from modules; initTransports keeps them beside the built-in ones. */
    private final List<Transport> plugins = new ArrayList<>();
    /** Initialises a transport for the current session; null before initTransports. */
    private Consumer<Transport> initializer;
    private Transport selectedTransport;

    public DynamicTransports(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        modulesDir = context.getDir("modules", Context.MODE_PRIVATE);
    }

    public List<ManifestEntry> fetchManifest(TlsHttp serverHttp) {
        List<ManifestEntry> entries = new ArrayList<>();
        if (serverHttp == null) return entries;
        try {
            AppLog.i("Загрузка манифеста протоколов с сервера...");
            String path = "/assets/runtime/transports.json";
            TlsHttp.Response resp = serverHttp.request("GET", path, null, null, null, 65536, false);
            if (resp.code != 200 || resp.body == null || resp.body.length == 0) {
                // Fallback path
                path = "/api/auth/transports.json";
                resp = serverHttp.request("GET", path, null, null, null, 65536, false);
            }
            if (resp.code == 200 && resp.body != null && resp.body.length > 0) {
                String json = new String(resp.body, StandardCharsets.UTF_8);
                if (json.startsWith("\uFEFF")) json = json.substring(1);
                JSONObject root = new JSONObject(json);
                JSONArray array = root.optJSONArray("transports");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String id = obj.optString("id", "");
                        String name = obj.optString("name", "");
                        String desc = obj.optString("description", "");
                        int priority = obj.optInt("priority", 50);
                        String dllName = obj.optString("dll_name", "");
                        String dllUrl = obj.optString("dll_url", "");
                        String sha256 = obj.optString("sha256", "");
                        JSONObject platforms = obj.optJSONObject("platforms");
                        if (platforms != null) {
                            JSONObject androidObj = platforms.optJSONObject("android-all");
                            if (androidObj == null) {
                                // Try ABIs
                                if (Build.SUPPORTED_ABIS != null) {
                                    for (String abi : Build.SUPPORTED_ABIS) {
                                        androidObj = platforms.optJSONObject("android-" + abi);
                                        if (androidObj != null) break;
                                    }
                                }
                            }
                            if (androidObj != null) {
                                dllName = androidObj.optString("filename", dllName);
                                dllUrl = androidObj.optString("url", dllUrl);
                                sha256 = androidObj.optString("sha256", sha256);
                            }
                        }
                        if (!id.isEmpty()) {
                            entries.add(new ManifestEntry(id, name, desc, priority, dllName, dllUrl, sha256));
                        }
                    }
                }
                AppLog.i("Найдено протоколов в манифесте: " + entries.size());
            } else {
                AppLog.i("Манифест протоколов не найден, используются встроенные протоколы.");
            }
        } catch (Exception e) {
            AppLog.e("Ошибка получения манифеста протоколов: " + e.getMessage());
        }
        return entries;
    }

    public void syncModules(TlsHttp serverHttp, List<ManifestEntry> entries) {
        if (serverHttp == null || entries.isEmpty()) return;
        for (ManifestEntry entry : entries) {
            if (entry.dllName.isEmpty() || entry.dllUrl.isEmpty() || entry.sha256.isEmpty()) {
                continue;
            }
            File localFile = new File(modulesDir, entry.dllName);
            File tmpFile = new File(modulesDir, entry.dllName + ".tmp");
            if (!isInsideModulesDir(localFile) || !isInsideModulesDir(tmpFile)) {
                AppLog.e("Недопустимое имя модуля: " + entry.dllName);
                continue;
            }
            String localSha = calcSha256(localFile);
            if (!entry.sha256.equalsIgnoreCase(localSha)) {
                AppLog.i("Загрузка модуля протокола: " + entry.dllName + " (" + entry.name + ")...");
                try {
                    TlsHttp.Response resp = serverHttp.request("GET", entry.dllUrl, null, null, null, 16 * 1024 * 1024, false);
                    if (resp.code == 200 && resp.body != null && resp.body.length > 0) {
                        try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                            out.write(resp.body);
                        }
                        String dlSha = calcSha256(tmpFile);
                        if (entry.sha256.equalsIgnoreCase(dlSha)) {
                            if (localFile.exists()) {
                                localFile.delete();
                            }
                            tmpFile.renameTo(localFile);
                            AppLog.s("Модуль проверен и сохранён (SHA-256): " + entry.dllName);
                        } else {
                            tmpFile.delete();
                            AppLog.e("Несовпадение SHA-256 для модуля " + entry.dllName);
                        }
                    }
                } catch (Exception e) {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    AppLog.e("Ошибка скачивания модуля " + entry.dllName + ": " + e.getMessage());
                }
            } else {
                AppLog.i("Модуль " + entry.dllName + " актуален (SHA-256 проверен).");
            }

            // Attempt dynamic loading
            if (localFile.exists() && (entry.dllName.endsWith(".dex") || entry.dllName.endsWith(".jar") || entry.dllName.endsWith(".apk"))) {
                try {
                    File dexOptDir = context.getDir("dex_opt", Context.MODE_PRIVATE);
                    DexClassLoader loader = new DexClassLoader(
                            localFile.getAbsolutePath(),
                            dexOptDir.getAbsolutePath(),
                            null,
                            context.getClassLoader()
                    );
                    Class<?> pluginClass = loader.loadClass("ru.telretia.webveil.DynamicTransportPlugin");
                    Object plugin = pluginClass.newInstance();
                    if (plugin instanceof Transport) {
                        if (initializer != null) initializer.accept((Transport) plugin);
                        plugins.add((Transport) plugin);
                        availableTransports.add((Transport) plugin);
                        AppLog.s("Динамический модуль " + entry.name + " успешно подключен через DexClassLoader!");
                    }
                } catch (Exception e) {
                    AppLog.e("Ошибка загрузки модуля " + entry.dllName + ": " + e.getMessage());
                }
            }
        }
    }

    public void initTransports(String serverUrl, String sessionToken, String wsPath, String pushPath, String pullPath, TlsHttp sendHttp) {
        availableTransports.clear();
        selectedTransport = null;
        // Add built-in protocols
        availableTransports.add(new UdpMaskTransport());
        availableTransports.add(new WsPadTransport());
        availableTransports.add(new H2AssetTransport());
        availableTransports.add(new SseStreamTransport());
        availableTransports.addAll(plugins);

        // Initialize all
        initializer = transport -> transport.init(serverUrl, sessionToken, wsPath, pushPath, pullPath, sendHttp);
        for (Transport transport : availableTransports) {
            initializer.accept(transport);
        }
    }

    public Transport selectById(String id) {
        for (Transport t : availableTransports) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    public Transport autoSelectOptimalTransport(int timeoutMs) {
        AppLog.i("Тестирование доступности транспортных протоколов...");
        int bestScore = -999999;
        Transport bestTransport = null;
        for (Transport t : availableTransports) {
            int rtt = t.probe(timeoutMs);
            if (rtt > 0) {
                int score = t.getPriority() * 10 - rtt;
                AppLog.i("Протокол «" + t.getName() + "»: RTT " + rtt + " мс (рейтинг: " + score + ")");
                if (score > bestScore) {
                    bestScore = score;
                    bestTransport = t;
                }
            } else {
                AppLog.i("Протокол «" + t.getName() + "»: недоступен или фильтруется");
            }
        }
        if (bestTransport != null) {
            selectedTransport = bestTransport;
            AppLog.s("Выбран оптимальный протокол: " + bestTransport.getName() + " (приоритет " + bestTransport.getPriority() + ")");
            return bestTransport;
        }
        // Fallback
        if (!availableTransports.isEmpty()) {
            selectedTransport = availableTransports.get(0);
            AppLog.i("Резервный выбор протокола: " + selectedTransport.getName());
            return selectedTransport;
        }
        return null;
    }

    public Transport getSelectedTransport() {
        return selectedTransport;
    }

    public void closeAll() {
        for (Transport transport : availableTransports) {
            try {
                transport.close();
            } catch (Exception ignored) {}
        }
        availableTransports.clear();
        plugins.clear();
        selectedTransport = null;
    }

    private boolean isInsideModulesDir(File file) {
        try {
            String base = modulesDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static String calcSha256(File file) {
        if (file == null || !file.exists() || file.length() == 0) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
