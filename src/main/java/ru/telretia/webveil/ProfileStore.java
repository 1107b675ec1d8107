/*
 * Keeps the app's connection profiles in one encrypted file in the no-backup directory, together
 * with a device id and the id of the selected profile. Each store operation takes the static lock,
 * loads and decrypts the whole state, changes it in memory and writes the full state back. Saving
 * encrypts the JSON with a fresh AES-GCM key, wraps that key with an RSA key pair held in the
 * Android key store, commits the envelope through AtomicFile and reads it back to compare bytes. A
 * profile may hold plain address-and-password fields, a WireGuard part, a GTD half and a GVC half.
 * Imports from profile files and invites either refresh a matching stored profile or add a new one
 * and select it.
 */
package ru.telretia.webveil;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no profile data between calls: every public method rebuilds a State from disk through
 * load, so two instances over the same context see the same data.
 */
public final class ProfileStore {
    /**
     * Cap on stored profiles, checked when an import adds a profile and again when decodeState
     * reads the file.
     */
    private static final int MAX_PROFILES = 200;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; bounds the encrypted envelope both when load reads it
     * and when save writes it.
     */
    private static final int MAX_STORE_BYTES = 20 * 1024 * 1024;
    /**
     * 64 * 1024 = 65,536; bounds import texts in both chars and UTF-8 bytes, and also the length
     * of stored passwords and addresses.
     */
    private static final int MAX_IMPORT_BYTES = 64 * 1024;
    /**
     * Bound into the GCM tag on both save and load; changing these bytes makes every existing
     * store fail to decrypt.
     */
    private static final byte[] AAD = "webveil-android-profile-store:v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so all ProfileStore instances in the process take the same monitor around each
     * load-modify-save sequence on the one file.
     */
    private static final Object LOCK = new Object();
    /**
     * Shared source of the per-save AES data key and GCM IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Value holder for one profile. Most fields are final; the GVC fields and transport are
     * mutable so the copy helpers and decodeState can set them after the constructor runs.
     */
    public static final class Profile {
        public final String id;
        public final String name;
        public final String address;
        public final String password;
        /**
         * The constructors turn any value other than a case-insensitive "proxy", null included,
         * into "tunnel", so only those two strings are stored.
         */
        public final String mode;
        public final String wgServer;
        public final String wgPrivateKey;
        public final String wgServerKey;
        public final String wgClientIp;
        public final String wgGateway;
        public final int wgPrefixLen;
        public final int wgMtu;
        public final String obfKey;
        /**
         * Raw invite text, kept so the node list can be rebuilt later by normalizeHalves,
         * profileNodes and selectNode.
         */
        public final String inviteJson;
        /**
         * Server string of the chosen invite node; empty means no explicit choice, and the first
         * node is used.
         */
        public final String activeNode;
        /** GTD half. Empty fields mean the profile has no GTD half. */
        public final String gtdServer;
        public final String gtdSni;
        public final String gtdPin;
        public final String gtdPsk;
        public final String gtdClientId;
        public final String gtdAddress;
        public final int gtdMtu;

        /** GVC half. An empty gvcServer means the profile has no GVC half. */
        public String gvcServer;
        public String gvcPsk;
        public String gvcClientId;
        public String gvcAddress;
        public int gvcMtu;

        /** Locally chosen transport: "gtd", "gvc", "wireguard", or "" when none is chosen.
         *  Kept only in this store, not in the invite. */
        public String transport;

        /** GVC-only profile. */
        public Profile(String id, String name, String mode, String gvcServer, String gvcPsk,
                       String gvcClientId, String gvcAddress, int gvcMtu) {
            // Each GVC-only profile starts with no transport choice; callers copy one over by hand
            // where they keep it.
            this.transport = "";
            this.id = id;
            this.name = name;
            // The address mirrors gvcServer, so decodeState's address == gvcServer check and its
            // duplicate-address check hold for GVC-only profiles.
            this.address = gvcServer == null ? "" : gvcServer;
            this.password = "";
            this.mode = mode != null && mode.equalsIgnoreCase("proxy") ? "proxy" : "tunnel";
            this.wgServer = "";
            this.wgPrivateKey = "";
            this.wgServerKey = "";
            this.wgClientIp = "";
            this.wgGateway = "";
            this.wgPrefixLen = 0;
            this.wgMtu = 0;
            this.obfKey = "";
            this.inviteJson = "";
            this.activeNode = "";
            this.gtdServer = "";
            this.gtdSni = "";
            this.gtdPin = "";
            this.gtdPsk = "";
            this.gtdClientId = "";
            this.gtdAddress = "";
            this.gtdMtu = 0;
            this.gvcServer = gvcServer == null ? "" : gvcServer;
            this.gvcPsk = gvcPsk == null ? "" : gvcPsk;
            this.gvcClientId = gvcClientId == null ? "" : gvcClientId;
            this.gvcAddress = gvcAddress == null ? "" : gvcAddress;
            this.gvcMtu = gvcMtu;
        }

        /** GTD-only profile. */
        public Profile(String id, String name, String mode, String gtdServer, String gtdSni,
                       String gtdPin, String gtdPsk, String gtdClientId, String gtdAddress,
                       int gtdMtu) {
            // The GVC half is cleared and gvcMtu stays at its default of 0.
            this.gvcServer = "";
            this.gvcPsk = "";
            this.gvcClientId = "";
            this.gvcAddress = "";
            this.transport = "";
            this.id = id;
            this.name = name;
            // The address mirrors gtdServer, which decodeState requires for a GTD profile without
            // a WireGuard part.
            this.address = gtdServer == null ? "" : gtdServer;
            this.password = "";
            this.mode = mode != null && mode.equalsIgnoreCase("proxy") ? "proxy" : "tunnel";
            this.wgServer = "";
            this.wgPrivateKey = "";
            this.wgServerKey = "";
            this.wgClientIp = "";
            this.wgGateway = "";
            this.wgPrefixLen = 0;
            this.wgMtu = 0;
            this.obfKey = "";
            this.inviteJson = "";
            this.activeNode = "";
            this.gtdServer = gtdServer == null ? "" : gtdServer;
            this.gtdSni = gtdSni == null ? "" : gtdSni;
            this.gtdPin = gtdPin == null ? "" : gtdPin;
            this.gtdPsk = gtdPsk == null ? "" : gtdPsk;
            this.gtdClientId = gtdClientId == null ? "" : gtdClientId;
            this.gtdAddress = gtdAddress == null ? "" : gtdAddress;
            this.gtdMtu = gtdMtu;
        }

        /**
         * Plain address-and-password profile: every WireGuard field is empty or 0, and the invite,
         * node, GTD and GVC parts are empty.
         */
        public Profile(String id, String name, String address, String password, String mode) {
            this(id, name, address, password, mode, "", "", "", "", "", 0, 0, "", "", "");
        }

        /**
         * WireGuard profile without a stored invite or active node.
         */
        public Profile(String id, String name, String address, String password, String mode,
                       String wgServer, String wgPrivateKey, String wgServerKey,
                       String wgClientIp, String wgGateway, int wgPrefixLen, int wgMtu,
                       String obfKey) {
            this(id, name, address, password, mode, wgServer, wgPrivateKey, wgServerKey,
                    wgClientIp, wgGateway, wgPrefixLen, wgMtu, obfKey, "", "");
        }

        /**
         * WireGuard profile with an invite but no GTD half; the GVC half is cleared by the full
         * constructor.
         */
        public Profile(String id, String name, String address, String password, String mode,
                       String wgServer, String wgPrivateKey, String wgServerKey,
                       String wgClientIp, String wgGateway, int wgPrefixLen, int wgMtu,
                       String obfKey, String inviteJson, String activeNode) {
            this(id, name, address, password, mode, wgServer, wgPrivateKey, wgServerKey,
                    wgClientIp, wgGateway, wgPrefixLen, wgMtu, obfKey, inviteJson, activeNode,
                    "", "", "", "", "", "", 0);
        }

        /**
         * Full constructor that the other multi-field constructors chain to; the GVC half always
         * comes out empty here, so callers that keep one set it afterwards.
         */
        public Profile(String id, String name, String address, String password, String mode,
                       String wgServer, String wgPrivateKey, String wgServerKey,
                       String wgClientIp, String wgGateway, int wgPrefixLen, int wgMtu,
                       String obfKey, String inviteJson, String activeNode,
                       String gtdServer, String gtdSni, String gtdPin, String gtdPsk,
                       String gtdClientId, String gtdAddress, int gtdMtu) {
            this.gvcServer = "";
            this.gvcPsk = "";
            this.gvcClientId = "";
            this.gvcAddress = "";
            this.transport = "";
            this.id = id;
            this.name = name;
            // Address and password are stored as passed, without the null-to-empty step the other
            // strings get.
            this.address = address;
            this.password = password;
            this.mode = mode != null && mode.equalsIgnoreCase("proxy") ? "proxy" : "tunnel";
            this.wgServer = wgServer == null ? "" : wgServer;
            this.wgPrivateKey = wgPrivateKey == null ? "" : wgPrivateKey;
            this.wgServerKey = wgServerKey == null ? "" : wgServerKey;
            this.wgClientIp = wgClientIp == null ? "" : wgClientIp;
            this.wgGateway = wgGateway == null ? "" : wgGateway;
            this.wgPrefixLen = wgPrefixLen;
            this.wgMtu = wgMtu;
            this.obfKey = obfKey == null ? "" : obfKey;
            // Пустое приглашение означает конфигурацию v1: один выбранный WG-узел.
            this.inviteJson = inviteJson == null ? "" : inviteJson;
            this.activeNode = activeNode == null ? "" : activeNode;
            this.gtdServer = gtdServer == null ? "" : gtdServer;
            this.gtdSni = gtdSni == null ? "" : gtdSni;
            this.gtdPin = gtdPin == null ? "" : gtdPin;
            this.gtdPsk = gtdPsk == null ? "" : gtdPsk;
            this.gtdClientId = gtdClientId == null ? "" : gtdClientId;
            this.gtdAddress = gtdAddress == null ? "" : gtdAddress;
            this.gtdMtu = gtdMtu;
        }

        /**
         * Same as the five-argument form with mode "tunnel".
         */
        public Profile(String id, String name, String address, String password) {
            this(id, name, address, password, "tunnel");
        }

        /**
         * Counts as WireGuard only when server, private key, server key and obf key are all set;
         * client IP, gateway, prefix and MTU are not checked here but are required by decodeState.
         */
        public boolean isWireGuard() {
            return !wgServer.isEmpty() && !wgPrivateKey.isEmpty()
                    && !wgServerKey.isEmpty() && !obfKey.isEmpty();
        }

        /** All four GTD fields are required. */
        public boolean isGTD() {
            return !gtdServer.isEmpty() && !gtdSni.isEmpty() && !gtdPin.isEmpty() && !gtdPsk.isEmpty();
        }

        /** «Один ключ»: server + psk обязательны, прочее опционально. */
        public boolean isGVC() {
            return !gvcServer.isEmpty() && !gvcPsk.isEmpty();
        }
    }

    /**
     * The application context when there is one, otherwise the context passed in; used for the
     * storage directory, package name and key generation.
     */
    private final Context context;
    /**
     * Alias of the RSA key pair in the Android key store, derived from the package name, so each
     * app package has its own wrapping key.
     */
    private final String keyAlias;
    private final AtomicFile file;

    /**
     * Does no I/O; the first read or write happens on the first public call.
     */
    public ProfileStore(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        // Kept under getNoBackupFilesDir; load also looks for this file's ".bak" and ".new"
        // siblings.
        File storage = new File(this.context.getNoBackupFilesDir(), "profiles-v1.enc");
        file = new AtomicFile(storage);
        keyAlias = this.context.getPackageName() + ".profile-wrap-v1";
    }

    /**
     * Returns a new list, so the caller cannot change the loaded state; each call decrypts the
     * whole file.
     */
    public synchronized List<Profile> list() {
        synchronized (LOCK) { return new ArrayList<>(load().profiles); }
    }

    /**
     * Returns "" when the store holds no profiles.
     */
    public String selectedId() {
        synchronized (LOCK) { return load().selectedId; }
    }

    /**
     * Returns null when no stored profile has the selected id, as in an empty store.
     */
    public Profile selected() {
        synchronized (LOCK) {
            State state = load();
            return find(state, state.selectedId);
        }
    }

    /**
     * The device id is created once, when load finds no store, and is written with every save
     * afterwards.
     */
    public String deviceId() {
        synchronized (LOCK) { return load().deviceId; }
    }

    /**
     * A null or unknown id throws before anything is changed; the file is rewritten only when the
     * selection actually changes.
     */
    public void select(String id) {
        synchronized (LOCK) {
            State state = load();
            if (find(state, id) == null) {
                throw new IllegalArgumentException("Профиль не найден.");
            }
            if (!id.equals(state.selectedId)) {
                state.selectedId = id;
                save(state);
            }
        }
    }

    /**
     * Refreshes the WireGuard fields of an existing profile from a version-2 WireGuard invite
     * while keeping its id, name, address, password, mode, private key, active node and transport.
     * All parsing and checks run before the lock is taken.
     */
    public void updateInvite(String profileId, String inviteJson) throws Exception {
        // The limit is measured in UTF-8 bytes; a null document is rejected here as well.
        if (inviteJson == null
                || inviteJson.getBytes(StandardCharsets.UTF_8).length > MAX_IMPORT_BYTES) {
            throw new IllegalArgumentException("Слишком большой документ обновления.");
        }
        JSONObject json = parseObject(inviteJson);
        // optInt gives 0 for a missing or non-numeric version, so such documents fail this test.
        if (!"telretia-wg-invite".equals(string(json, "format"))
                || json.optInt("version") != 2) {
            throw new IllegalArgumentException("Не документ обновления профиля.");
        }
        JSONObject server = json.optJSONObject("wg");
        // string() throws on a missing or non-string value, so an absent key fails here with that
        // exception, not with the message below.
        if (server == null || string(server, "client_ip").isEmpty()
                || string(server, "server_key").isEmpty() || string(json, "server").isEmpty()) {
            throw new IllegalArgumentException("Документ обновления без адреса сессии.");
        }
        List<InviteParser.NodeEntry> nodes;
        // Parsed a second time by InviteParser so its node list can supply the GTD and GVC halves;
        // any parser error becomes one generic message.
        try { nodes = InviteParser.parse(inviteJson).nodes; }
        catch (Exception e) { throw new IllegalArgumentException("Некорректное обновление профиля."); }

        synchronized (LOCK) {
            State state = load();
            Profile old = find(state, profileId);
            if (old == null) {
                throw new IllegalArgumentException("Профиль не найден.");
            }
            // The private key stays the old one; prefix_len defaults to 24 and mtu to 1280 when
            // the wg object lacks them. The GTD half is copied from the old profile and is
            // replaced below when a node is found.
            Profile next = new Profile(old.id, old.name, old.address, old.password, old.mode,
                    string(json, "server"), old.wgPrivateKey, string(server, "server_key"),
                    string(server, "client_ip"), string(server, "gateway"),
                    server.optInt("prefix_len", 24), server.optInt("mtu", 1280),
                    string(json, "obf_key"), inviteJson, old.activeNode,
                    old.gtdServer, old.gtdSni, old.gtdPin, old.gtdPsk,
                    old.gtdClientId, old.gtdAddress, old.gtdMtu);
            // transport is not a constructor argument, so it is copied by hand.
            next.transport = old.transport;
            // Prefers the node whose server equals the stored activeNode, otherwise the first one.
            // Example: nodes [A, B] with activeNode "B" give B; with activeNode "" they give A.
            // With no nodes the old halves stay.
            InviteParser.NodeEntry node = nodes.isEmpty() ? null : nodes.get(0);
            for (InviteParser.NodeEntry item : nodes) {
                if (item.server.equals(old.activeNode)) { node = item; break; }
            }
            if (node != null) next = withHalves(next, node.gtd, node.gvc);
            // find already proved the id exists, so exactly one slot is replaced.
            for (int i = 0; i < state.profiles.size(); i++) {
                if (state.profiles.get(i).id.equals(profileId)) {
                    state.profiles.set(i, next);
                    break;
                }
            }
            save(state);
        }
    }

    /**
     * Imports a .wvprofile version 1 document holding an HTTPS address and a password. Every parse
     * or validation error becomes one user-facing message.
     */
    public void importJson(String text, String fallbackName) throws Exception {
        // The char count is a cheap first bound; the UTF-8 test catches text that grows when
        // encoded, e.g. 40,000 Cyrillic chars take 80,000 bytes and are rejected.
        if (text == null || text.length() > MAX_IMPORT_BYTES
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_IMPORT_BYTES) {
            throw new IllegalArgumentException("Файл профиля должен быть не больше 64 КБ.");
        }
        final String address;
        final String password;
        final String name;
        try {
            // A leading U+FEFF byte-order mark is dropped before parsing.
            String normalized = text.startsWith("\uFEFF") ? text.substring(1) : text;
            JSONObject object = parseObject(normalized);
            if (!"webveil-profile".equals(string(object, "format"))
                    || !isVersionOne(object.get("version"))) throw new IllegalArgumentException();
            address = validateAddress(string(object, "address"));
            password = string(object, "password");
            if (password.isEmpty()) throw new IllegalArgumentException();
            // A missing or blank name falls back to the file name; a non-string name makes
            // string() throw and the import fail.
            String embedded = object.has("name") ? string(object, "name").trim() : "";
            name = validateName(embedded.isEmpty() ? fallbackName(fallbackName) : embedded);
        } catch (Exception e) {
            throw new IllegalArgumentException("Некорректный файл профиля. Нужен .wvprofile версии 1 с HTTPS-адресом и паролем.");
        }

        synchronized (LOCK) {
            State state = load();
            for (int index = 0; index < state.profiles.size(); index++) {
                Profile old = state.profiles.get(index);
                // Matching uses the canonical address. The replacement is built with the
                // plain-profile constructor, so only id, name, mode, address and password come
                // through; the selection is left unchanged in this branch.
                if (old.address.equals(address)) {
                    // Same address: take the new password, keep id, name and mode.
                    state.profiles.set(index,
                            new Profile(old.id, old.name, address, password, old.mode));
                    save(state);
                    return;
                }
            }
            // The 200-profile cap applies only when a profile is added, not when one is replaced.
            if (state.profiles.size() >= MAX_PROFILES) {
                throw new IllegalArgumentException("Можно сохранить не больше 200 профилей.");
            }
            String id = UUID.randomUUID().toString();
            // A new plain profile starts in tunnel mode and becomes the selected one.
            state.profiles.add(new Profile(id, name, address, password, "tunnel"));
            state.selectedId = id;
            save(state);
        }
    }

    /** Imports a WireGuard, GTD or GVC invite. */
    public void importInvite(String text, String fallbackName) throws Exception {
        // Same two-way size limit as importJson, applied before the format is read.
        if (text == null || text.length() > MAX_IMPORT_BYTES
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_IMPORT_BYTES) {
            throw new IllegalArgumentException("Файл приглашения должен быть не больше 64 КБ.");
        }
        String format;
        // formatOf only names the format; the full parse happens in the branch chosen below.
        try { format = InviteParser.formatOf(text); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен файл из кабинета.");
        }
        // GTD and GVC invites have their own importers and their own rules for matching stored
        // profiles.
        if ("telretia-gtd-invite".equals(format)) { importGtdInvite(text, fallbackName); return; }
        if ("telretia-gvc-invite".equals(format)) { importGvcInvite(text, fallbackName); return; }
        if (!"telretia-wg-invite".equals(format)) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен файл из кабинета.");
        }
        InviteParser.Invite invite;
        try { invite = InviteParser.parse(text); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен telretia-wg-invite из кабинета.");
        }
        String name;
        // The name comes from the invite, else from the file name; validateName rejects names over
        // 120 chars or with control chars.
        try { name = validateName(invite.name.isEmpty() ? fallbackInviteName(fallbackName) : invite.name); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен telretia-wg-invite из кабинета.");
        }

        synchronized (LOCK) {
            State state = load();
            // An invite for an already stored WireGuard server refreshes that profile.
            for (int index = 0; index < state.profiles.size(); index++) {
                Profile old = state.profiles.get(index);
                // Only a complete WireGuard profile with the same server is refreshed; otherwise a
                // new profile is added below.
                if (old.isWireGuard() && old.wgServer.equals(invite.server)) {
                    // contains starts true for an empty activeNode, so "no choice" stays "no
                    // choice"; a non-empty one is kept only when the new invite still lists that
                    // server. Example: activeNode "B" with nodes [A, C] resets to "" and takes its
                    // halves from A.
                    String keepNode = old.activeNode;
                    boolean contains = keepNode.isEmpty();
                    for (InviteParser.NodeEntry entry : invite.nodes) {
                        if (entry.server.equals(keepNode)) { contains = true; break; }
                    }
                    // Keeps id, name, address and password; mode is reset to "tunnel", every
                    // WireGuard value including the private key comes from the invite, and
                    // transport ends up "" because neither this constructor nor withHalves sets it
                    // from the old profile.
                    Profile profile = new Profile(old.id, old.name, old.address, old.password,
                            "tunnel", invite.server, invite.privateKey, invite.serverKey,
                            invite.clientIp, invite.gateway, invite.prefixLen, invite.mtu,
                            invite.obfKey, text, contains ? keepNode : "",
                            invite.gtdServer, invite.gtdSni, invite.gtdPin, invite.gtdPsk,
                            invite.gtdClientId, invite.gtdAddress, invite.gtdMtu);
                    InviteParser.NodeEntry node = nodeEntry(invite.nodes,
                            contains ? keepNode : "");
                    // Without a kept node, the halves come from the first node; with no nodes at
                    // all both halves are cleared.
                    if (node == null && !invite.nodes.isEmpty()) node = invite.nodes.get(0);
                    profile = withHalves(profile,
                            node == null ? null : node.gtd, node == null ? null : node.gvc);
                    state.profiles.set(index, profile);
                    // The refreshed profile becomes the selected one.
                    state.selectedId = old.id;
                    save(state);
                    return;
                }
            }
            if (state.profiles.size() >= MAX_PROFILES) {
                throw new IllegalArgumentException("Можно сохранить не больше 200 профилей.");
            }
            String id = UUID.randomUUID().toString();
            // The address is set to the invite's server, which decodeState requires of WireGuard
            // profiles; the empty password is allowed there for any profile with a WireGuard part.
            Profile profile = new Profile(id, name, invite.server, "", "tunnel",
                    invite.server, invite.privateKey, invite.serverKey, invite.clientIp,
                    invite.gateway, invite.prefixLen, invite.mtu, invite.obfKey, text, "",
                    invite.gtdServer, invite.gtdSni, invite.gtdPin, invite.gtdPsk,
                    invite.gtdClientId, invite.gtdAddress, invite.gtdMtu);
            // A new profile always takes its halves from the first node, since no node has been
            // chosen yet.
            InviteParser.NodeEntry node = invite.nodes.isEmpty() ? null : invite.nodes.get(0);
            profile = withHalves(profile,
                    node == null ? null : node.gtd, node == null ? null : node.gvc);
            state.profiles.add(profile);
            state.selectedId = id;
            save(state);
        }
    }

    // «Один ключ» (GVC): an invite for a stored GVC server replaces that profile.
    private void importGvcInvite(String text, String fallbackName) throws Exception {
        // Parses a GVC invite and either replaces the stored profile with the same complete GVC
        // half or adds a new GVC-only profile; either way the affected profile becomes selected.
        InviteParser.GvcInvite invite;
        try { invite = InviteParser.parseGvc(text); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен telretia-gvc-invite.");
        }
        String name;
        try { name = validateName(invite.name.isEmpty() ? fallbackInviteName(fallbackName) : invite.name); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен telretia-gvc-invite.");
        }

        synchronized (LOCK) {
            State state = load();
            for (int index = 0; index < state.profiles.size(); index++) {
                Profile old = state.profiles.get(index);
                // isGVC is also true for a profile that carries a GVC half beside a WireGuard
                // part; such a match is replaced by a GVC-only profile, as the constructor below
                // clears every other part.
                if (old.isGVC() && old.gvcServer.equals(invite.server)) {
                    // Mode is reset to "tunnel"; the transport choice is copied over by hand.
                    Profile profile = new Profile(old.id, old.name, "tunnel",
                            invite.server, invite.psk, invite.clientId, invite.address, invite.mtu);
                    profile.transport = old.transport;
                    state.profiles.set(index, profile);
                    state.selectedId = old.id;
                    save(state);
                    return;
                }
            }
            if (state.profiles.size() >= MAX_PROFILES) {
                throw new IllegalArgumentException("Можно сохранить не больше 200 профилей.");
            }
            String id = UUID.randomUUID().toString();
            state.profiles.add(new Profile(id, name, "tunnel",
                    invite.server, invite.psk, invite.clientId, invite.address, invite.mtu));
            state.selectedId = id;
            save(state);
        }
    }

    private void importGtdInvite(String text, String fallbackName) throws Exception {
        // Parses a GTD invite and either replaces the stored GTD profile with the same server or
        // adds a new GTD-only one; in both cases that profile becomes selected.
        InviteParser.GtdInvite invite;
        try { invite = InviteParser.parseGtd(text); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен telretia-gtd-invite из кабинета.");
        }
        // A GTD invite without a fixed address is refused.
        if (invite.address.isEmpty()) {
            throw new IllegalArgumentException("Приглашение без фиксированного адреса: обновите выпуск.");
        }
        String name;
        try { name = validateName(invite.name.isEmpty() ? fallbackInviteName(fallbackName) : invite.name); }
        catch (Exception e) {
            throw new IllegalArgumentException("Некорректное приглашение. Нужен telretia-gtd-invite из кабинета.");
        }
        synchronized (LOCK) {
            State state = load();
            for (int index = 0; index < state.profiles.size(); index++) {
                Profile old = state.profiles.get(index);
                // The replacement is GTD-only with mode "tunnel"; its transport starts as ""
                // because the GTD-only constructor sets it so and nothing copies the old value.
                if (old.isGTD() && old.gtdServer.equals(invite.server)) {
                    state.profiles.set(index, new Profile(old.id, old.name, "tunnel", invite.server,
                            invite.sni, invite.pin, invite.psk, invite.clientId, invite.address, invite.mtu));
                    state.selectedId = old.id;
                    save(state);
                    return;
                }
            }
            if (state.profiles.size() >= MAX_PROFILES) {
                throw new IllegalArgumentException("Можно сохранить не больше 200 профилей.");
            }
            String id = UUID.randomUUID().toString();
            state.profiles.add(new Profile(id, name, "tunnel", invite.server, invite.sni, invite.pin,
                    invite.psk, invite.clientId, invite.address, invite.mtu));
            state.selectedId = id;
            save(state);
        }
    }

    /** Server choices: the invite's node list, or one entry built from the stored WireGuard fields. */
    public List<InviteParser.NodeEntry> profileNodes(String id) {
        // Only profiles with a complete WireGuard part are accepted. The stored invite is parsed
        // on each call; if that fails or there is no invite, a single entry is built from the
        // stored WireGuard fields.
        synchronized (LOCK) {
            Profile profile = find(load(), id);
            if (profile == null || !profile.isWireGuard()) {
                throw new IllegalArgumentException("Профиль не найден.");
            }
            if (!profile.inviteJson.isEmpty()) {
                try { return InviteParser.nodesOf(profile.inviteJson); }
                catch (Exception ignored) { /* fall back to the stored server */ }
            }
            // This fallback fills every WireGuard value, unlike profileNodesLocked, which fills
            // only the server.
            InviteParser.NodeEntry current = new InviteParser.NodeEntry();
            current.server = profile.wgServer;
            current.obfKey = profile.obfKey;
            current.privateKey = profile.wgPrivateKey;
            current.serverKey = profile.wgServerKey;
            current.clientIp = profile.wgClientIp;
            current.gateway = profile.wgGateway;
            current.prefixLen = profile.wgPrefixLen;
            current.mtu = profile.wgMtu;
            List<InviteParser.NodeEntry> nodes = new ArrayList<>();
            nodes.add(current);
            return nodes;
        }
    }

    /** Copies the profile with its GTD and GVC halves replaced by the given ones (null clears). */
    private static Profile withHalves(Profile base, InviteParser.GtdInvite gtd,
                                      InviteParser.GvcInvite gvc) {
        // Goes through the full constructor because the GTD fields are final; the GVC fields and
        // transport are mutable and are set afterwards.
        Profile p = new Profile(base.id, base.name, base.address, base.password, base.mode,
                base.wgServer, base.wgPrivateKey, base.wgServerKey, base.wgClientIp,
                base.wgGateway, base.wgPrefixLen, base.wgMtu, base.obfKey, base.inviteJson,
                base.activeNode, gtd == null ? "" : gtd.server, gtd == null ? "" : gtd.sni,
                gtd == null ? "" : gtd.pin, gtd == null ? "" : gtd.psk,
                gtd == null ? "" : gtd.clientId, gtd == null ? "" : gtd.address,
                gtd == null ? 0 : gtd.mtu);
        p.transport = base.transport;
        p.gvcServer = gvc == null ? "" : gvc.server;
        p.gvcPsk = gvc == null ? "" : gvc.psk;
        p.gvcClientId = gvc == null ? "" : gvc.clientId;
        p.gvcAddress = gvc == null ? "" : gvc.address;
        p.gvcMtu = gvc == null ? 0 : gvc.mtu;
        return p;
    }

    /**
     * Re-derives both halves from the stored invite so they always match the active node, or the
     * first node when activeNode is empty or no longer listed. A profile without an invite, or
     * whose invite fails to parse or has no nodes, is returned unchanged.
     */
    private static Profile normalizeHalves(Profile p) {
        if (p.inviteJson.isEmpty()) return p;
        List<InviteParser.NodeEntry> nodes;
        try { nodes = InviteParser.nodesOf(p.inviteJson); }
        catch (Exception e) { return p; }
        if (nodes.isEmpty()) return p;
        InviteParser.NodeEntry selected = nodeEntry(nodes, p.activeNode);
        if (selected == null) selected = nodes.get(0);
        return withHalves(p, selected.gtd, selected.gvc);
    }

    /**
     * Returns null for an empty server, so an empty activeNode never matches a node and the
     * callers fall back to the first one.
     */
    private static InviteParser.NodeEntry nodeEntry(List<InviteParser.NodeEntry> nodes,
                                                    String server) {
        if (nodes == null || server == null || server.isEmpty()) return null;
        for (InviteParser.NodeEntry node : nodes) if (node.server.equals(server)) return node;
        return null;
    }

    /**
     * Same lookup starting from raw invite JSON; empty input and parse errors both give null.
     */
    private static InviteParser.NodeEntry nodeEntry(String inviteJson, String server) {
        if (inviteJson == null || inviteJson.isEmpty() || server == null || server.isEmpty()) {
            return null;
        }
        try { return nodeEntry(InviteParser.nodesOf(inviteJson), server); }
        catch (Exception e) { return null; }
    }

    /**
     * A non-empty server must be one of the profile's nodes and becomes activeNode; an empty or
     * null one clears the choice and takes the halves from the first node. The new activeNode and
     * halves are saved together.
     */
    public void selectNode(String id, String server) {
        synchronized (LOCK) {
            State state = load();
            Profile old = find(state, id);
            if (old == null || !old.isWireGuard()) {
                throw new IllegalArgumentException("Профиль не найден.");
            }
            if (server == null) server = "";
            InviteParser.NodeEntry selected = null;
            if (!server.isEmpty()) {
                // Uses the locked node list, whose fallback holds only the stored server, so a
                // profile without an invite can still select its own wgServer.
                for (InviteParser.NodeEntry node : profileNodesLocked(state, old)) {
                    if (node.server.equals(server)) { selected = node; break; }
                }
                if (selected == null) throw new IllegalArgumentException("Узел неизвестен профилю.");
            } else {
                List<InviteParser.NodeEntry> nodes = profileNodesLocked(state, old);
                selected = nodes.isEmpty() ? null : nodes.get(0);
            }
            // Profile does not override equals, so indexOf finds this exact object, which came
            // from the same list.
            int index = state.profiles.indexOf(old);
            // A non-null server, "" included, replaces activeNode in the copy.
            Profile updated = copyOf(old, old.name, old.mode, server);
            // When the node list is empty the copy keeps its current halves.
            state.profiles.set(index, selected == null ? updated
                    : withHalves(updated, selected.gtd, selected.gvc));
            save(state);
        }
    }

    /**
     * Node list for matching a server name: the invite's nodes, or one entry carrying only the
     * stored wgServer when there is no invite or it fails to parse.
     */
    private static List<InviteParser.NodeEntry> profileNodesLocked(State state, Profile profile) {
        if (!profile.inviteJson.isEmpty()) {
            try { return InviteParser.nodesOf(profile.inviteJson); }
            catch (Exception ignored) { /* fall back to the stored server */ }
        }
        List<InviteParser.NodeEntry> nodes = new ArrayList<>();
        InviteParser.NodeEntry current = new InviteParser.NodeEntry();
        current.server = profile.wgServer;
        nodes.add(current);
        return nodes;
    }

    /**
     * Strips a lowercase ".json" suffix after fallbackName has handled paths and ".wvprofile"; the
     * length check leaves a bare ".json" as it is. Example: "C:\Downloads\office.json" gives
     * "office".
     */
    private static String fallbackInviteName(String source) {
        String name = fallbackName(source);
        if (name.endsWith(".json") && name.length() > 5) {
            name = name.substring(0, name.length() - 5).trim();
        }
        return name.isEmpty() ? "TelreTia" : name;
    }

    /**
     * Any value other than a case-insensitive "proxy" selects "tunnel"; the file is rewritten only
     * when the mode changes.
     */
    public void setMode(String id, String mode) {
        String normalized = "proxy".equalsIgnoreCase(mode) ? "proxy" : "tunnel";
        synchronized (LOCK) {
            State state = load();
            Profile old = find(state, id);
            if (old == null) throw new IllegalArgumentException("Профиль не найден.");
            if (!normalized.equals(old.mode)) {
                int index = state.profiles.indexOf(old);
                state.profiles.set(index, copyOf(old, old.name, normalized, null));
                save(state);
            }
        }
    }

    /**
     * The name is checked before the lock; the profile is rewritten even when the name is
     * unchanged.
     */
    public void rename(String id, String rawName) {
        String name = validateName(rawName);
        synchronized (LOCK) {
            State state = load();
            Profile old = find(state, id);
            if (old == null) throw new IllegalArgumentException("Профиль не найден.");
            int index = state.profiles.indexOf(old);
            state.profiles.set(index, copyOf(old, name, old.mode, null));
            save(state);
        }
    }

    /**
     * If the removed profile was selected, selection moves to the first remaining profile, or to
     * "" when none remain. Example: removing selected B from [A, B, C] selects A.
     */
    public void remove(String id) {
        synchronized (LOCK) {
            State state = load();
            Profile old = find(state, id);
            if (old == null) throw new IllegalArgumentException("Профиль не найден.");
            state.profiles.remove(old);
            if (id.equals(state.selectedId)) {
                state.selectedId = state.profiles.isEmpty() ? "" : state.profiles.get(0).id;
            }
            save(state);
        }
    }

    /**
     * Reads and decrypts the whole store: envelope checks, RSA unwrap of the data key, AES-GCM
     * decryption, then decodeState. When no store exists yet, it creates an empty one with a new
     * device id and saves it at once.
     */
    private State load() {
        File primary = file.getBaseFile();
        // The store counts as absent only when neither the base file nor its ".bak" sibling
        // exists, since AtomicFile.openRead restores the base from the backup when one is present.
        if (!primary.exists()
                && !new File(primary.getPath() + ".bak").exists()) {
            // A lone ".new" file is treated as an unreadable store, not as an empty one.
            if (new File(primary.getPath() + ".new").exists()) throw readFailure();
            State state = new State();
            // Generated only here; decodeState later insists on the canonical UUID form.
            state.deviceId = UUID.randomUUID().toString();
            state.selectedId = "";
            // Saved before returning, so the device id is fixed from the first call; a failure
            // here throws save's exception.
            save(state);
            return state;
        }

        byte[] dataKey = null;
        byte[] plainBytes = null;
        try (FileInputStream input = file.openRead()) {
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before each write, so the buffer never grows past 20 MiB even if the
                // file is larger.
                if (captured.size() + read > MAX_STORE_BYTES) throw new IllegalArgumentException();
                captured.write(buffer, 0, read);
            }
            JSONObject envelope = parseObject(new String(captured.toByteArray(), StandardCharsets.UTF_8));
            if (!isVersionOne(envelope.get("version"))) throw new IllegalArgumentException();
            byte[] wrapped = Base64.decode(string(envelope, "wrappedKey"), Base64.NO_WRAP);
            byte[] iv = Base64.decode(string(envelope, "iv"), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(string(envelope, "ciphertext"), Base64.NO_WRAP);
            // 256 bytes is one RSA-2048 block, 12 bytes is the GCM IV size save writes, and 16
            // bytes is the 128-bit tag alone, the shortest possible ciphertext.
            if (wrapped.length != 256 || iv.length != 12
                    || encrypted.length < 16) throw new IllegalArgumentException();

            // KeyStore.getKey returns null for an unknown alias, which is turned into a read
            // failure.
            PrivateKey privateKey = (PrivateKey) openKeyStore().getKey(keyAlias, null);
            if (privateKey == null) throw new IllegalStateException();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            dataKey = rsa.doFinal(wrapped);
            // 32 bytes is the AES-256 key size save generates.
            if (dataKey.length != 32) throw new IllegalArgumentException();

            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(dataKey, "AES"),
                    new GCMParameterSpec(128, iv));
            // The AAD must be supplied before doFinal; a different AAD fails the tag check just
            // like a changed ciphertext.
            aes.updateAAD(AAD);
            plainBytes = aes.doFinal(encrypted);
            return decodeState(parseObject(new String(plainBytes, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw readFailure();
        } finally {
            // Zeroes the unwrapped key and the decrypted bytes on every exit path.
            if (dataKey != null) Arrays.fill(dataKey, (byte) 0);
            if (plainBytes != null) Arrays.fill(plainBytes, (byte) 0);
        }
    }

    /**
     * Encrypts the full state under a fresh random 32-byte key and 12-byte IV on every call, so no
     * key and IV pair is used twice, then commits and verifies the file.
     */
    private void save(State state) {
        byte[] dataKey = new byte[32];
        byte[] plainBytes = null;
        FileOutputStream output = null;
        try {
            plainBytes = encodeState(state).toString().getBytes(StandardCharsets.UTF_8);
            RANDOM.nextBytes(dataKey);
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(dataKey, "AES"),
                    new GCMParameterSpec(128, iv));
            aes.updateAAD(AAD);
            byte[] encrypted = aes.doFinal(plainBytes);

            // The RSA key pair is created lazily; because load saves an empty store before reading
            // any file, it exists before the first decrypt.
            KeyStore keyStore = openKeyStore();
            if (!keyStore.containsAlias(keyAlias)) {
                createWrappingKey();
                keyStore = openKeyStore();
            }
            // Only the public key from the certificate is needed to wrap the data key.
            Certificate certificate = keyStore.getCertificate(keyAlias);
            if (certificate == null) throw new IllegalStateException();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());

            JSONObject envelope = new JSONObject();
            envelope.put("version", 1);
            envelope.put("wrappedKey",
                    Base64.encodeToString(rsa.doFinal(dataKey), Base64.NO_WRAP));
            envelope.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            byte[] outputBytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
            // The same cap load applies, so any file written here can also be read back.
            if (outputBytes.length > MAX_STORE_BYTES) throw new IllegalStateException();

            // The data goes to AtomicFile's temporary file; the descriptor is synced before
            // finishWrite makes it the base file.
            output = file.startWrite();
            output.write(outputBytes);
            output.getFD().sync();
            file.finishWrite(output);
            // Cleared after the commit, so the catch below does not call failWrite on a file that
            // has already replaced the old one.
            output = null;

            // Commit is complete only after the exact committed bytes can be opened
            // through the file API itself, not merely after FileOutputStream closes.
            try (FileInputStream verify = file.openRead()) {
                byte[] buffer = new byte[8192];
                int read;
                int offset = 0;
                while ((read = verify.read(buffer)) != -1) {
                    // Reading more bytes than were written, or any differing byte, counts as a
                    // failed save.
                    if (offset + read > outputBytes.length) throw new IllegalStateException();
                    for (int i = 0; i < read; i++) {
                        if (buffer[i] != outputBytes[offset + i]) throw new IllegalStateException();
                    }
                    offset += read;
                }
                // A shorter file also counts as a failed save.
                if (offset != outputBytes.length) throw new IllegalStateException();
            }
        } catch (Exception e) {
            // failWrite runs only for a write that was started but not committed; a failure during
            // verification leaves the committed file in place and still reports the error.
            if (output != null) {
                try { file.failWrite(output); } catch (Exception ignoredRollbackError) { }
            }
            throw new IllegalStateException("Не удалось сохранить профили. Проверьте свободное место и доступ к хранилищу устройства.");
        } finally {
            // The data key and plaintext bytes are zeroed whether or not the save succeeded.
            Arrays.fill(dataKey, (byte) 0);
            if (plainBytes != null) Arrays.fill(plainBytes, (byte) 0);
        }
    }

    /**
     * The Android key store must be loaded with a null parameter before aliases can be queried.
     */
    private KeyStore openKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Generates the 2048-bit RSA pair under keyAlias, whose 256-byte output is the wrappedKey
     * length load expects; the certificate runs from one day before now to 30 years after.
     */
    private void createWrappingKey() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setKeySize(2048)
                .setSubject(new X500Principal("CN=WebVeil Profile Storage"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                "RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    /**
     * Writes each part only when its is-check passes, so partly filled WireGuard, GTD or GVC
     * fields are not persisted.
     */
    private static JSONObject encodeState(State state) throws Exception {
        JSONObject object = new JSONObject();
        object.put("version", 1);
        object.put("deviceId", state.deviceId);
        object.put("selectedId", state.selectedId);
        JSONArray profiles = new JSONArray();
        for (Profile profile : state.profiles) {
            JSONObject item = new JSONObject();
            item.put("id", profile.id);
            item.put("name", profile.name);
            item.put("address", profile.address);
            item.put("password", profile.password);
            item.put("mode", profile.mode);
            // inviteJson and activeNode belong to the WireGuard block, so they are stored only for
            // profiles with a complete WireGuard part.
            if (profile.isWireGuard()) {
                item.put("wgServer", profile.wgServer);
                item.put("wgPrivateKey", profile.wgPrivateKey);
                item.put("wgServerKey", profile.wgServerKey);
                item.put("wgClientIp", profile.wgClientIp);
                item.put("wgGateway", profile.wgGateway);
                item.put("wgPrefixLen", profile.wgPrefixLen);
                item.put("wgMtu", profile.wgMtu);
                item.put("obfKey", profile.obfKey);
                item.put("inviteJson", profile.inviteJson);
                item.put("activeNode", profile.activeNode);
            }
            if (profile.isGTD()) {
                item.put("gtdServer", profile.gtdServer);
                item.put("gtdSni", profile.gtdSni);
                item.put("gtdPin", profile.gtdPin);
                item.put("gtdPsk", profile.gtdPsk);
                item.put("gtdClientId", profile.gtdClientId);
                item.put("gtdAddress", profile.gtdAddress);
                item.put("gtdMtu", profile.gtdMtu);
            }
            if (profile.isGVC()) {
                item.put("gvcServer", profile.gvcServer);
                item.put("gvcPsk", profile.gvcPsk);
                // gvcClientId and gvcAddress are written only when the client id is set.
                if (!profile.gvcClientId.isEmpty()) {
                    item.put("gvcClientId", profile.gvcClientId);
                    item.put("gvcAddress", profile.gvcAddress);
                }
                item.put("gvcMtu", profile.gvcMtu);
            }
            // An empty transport is omitted; transportChoice reads a missing key back as "".
            if (!profile.transport.isEmpty()) item.put("transport", profile.transport);
            profiles.put(item);
        }
        object.put("profiles", profiles);
        return object;
    }

    /**
     * Rebuilds the state with strict checks; any violation throws, and load then treats the whole
     * store as unreadable.
     */
    private static State decodeState(JSONObject object) throws Exception {
        if (!isVersionOne(object.get("version"))) throw new IllegalArgumentException();
        State state = new State();
        state.deviceId = string(object, "deviceId");
        // Both the device id and every profile id must be canonical lowercase UUIDs.
        validateUuid(state.deviceId);
        state.selectedId = string(object, "selectedId");
        JSONArray profiles = object.getJSONArray("profiles");
        if (profiles.length() > MAX_PROFILES) throw new IllegalArgumentException();
        // Duplicate ids or duplicate addresses across profiles reject the store; since server
        // profiles use their server as address, two profiles with the same server also do.
        Set<String> ids = new HashSet<>(), addresses = new HashSet<>();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject item = profiles.getJSONObject(index);
            String id = string(item, "id");
            validateUuid(id);
            String name = validateName(string(item, "name"));
            String address = string(item, "address");
            String wgServer = item.optString("wgServer", "");
            String wgPriv = item.optString("wgPrivateKey", "");
            String wgPub = item.optString("wgServerKey", "");
            String wgIp = item.optString("wgClientIp", "");
            String wgGw = item.optString("wgGateway", "");
            int wgPrefix = item.optInt("wgPrefixLen", 0);
            int wgMtu = item.optInt("wgMtu", 0);
            String obf = item.optString("obfKey", "");
            String invite = item.optString("inviteJson", "");
            String activeNode = item.optString("activeNode", "");
            String gtdServer = item.optString("gtdServer", "");
            // Any one of the four core WireGuard fields marks the entry as WireGuard; the block
            // below then requires all of them, so partial data is rejected.
            boolean wireGuard = !wgServer.isEmpty() || !wgPriv.isEmpty()
                    || !wgPub.isEmpty() || !obf.isEmpty();
            String gtdSni = item.optString("gtdSni", "");
            String gtdPin = item.optString("gtdPin", "");
            String gtdPsk = item.optString("gtdPsk", "");
            int gtdMtu = item.optInt("gtdMtu", 0);
            // Any GTD field marks the entry as having a GTD half, which must then be complete.
            boolean hasGtd = !(gtdServer.isEmpty() && gtdSni.isEmpty()
                    && gtdPin.isEmpty() && gtdPsk.isEmpty());
            String gvcServer = item.optString("gvcServer", "");
            String gvcPsk = item.optString("gvcPsk", "");
            int gvcMtu = item.optInt("gvcMtu", 0);
            // A GVC half needs both server and PSK; one without the other is treated as no GVC
            // half.
            boolean hasGvc = !gvcServer.isEmpty() && !gvcPsk.isEmpty();
            // Only a profile without any server part must carry a valid HTTPS address.
            if (!wireGuard && !hasGtd && !hasGvc) address = validateAddress(address);
            String password = string(item, "password");
            String mode = item.optString("mode", "tunnel");
            // The password may be empty only when the profile has a server part, and may not
            // exceed 65,536 chars.
            if ((password.isEmpty() && !wireGuard && !hasGtd && !hasGvc)
                    || password.length() > MAX_IMPORT_BYTES
                    || !ids.add(id)
                    || !addresses.add(address)) throw new IllegalArgumentException();
            // WireGuard needs every field, a prefix of 8 to 32, an MTU of 1280 to 1420, and the
            // address equal to wgServer.
            if (wireGuard) {
                if (wgServer.isEmpty() || wgPriv.isEmpty() || wgPub.isEmpty()
                        || wgIp.isEmpty() || wgGw.isEmpty() || obf.isEmpty()
                        || wgPrefix < 8 || wgPrefix > 32 || wgMtu < 1280
                        || wgMtu > 1420 || !address.equals(wgServer)) {
                    throw new IllegalArgumentException();
                }
                // continue skips the rest of the loop body, so the entry is not added to the state
                // when nodesOf throws or returns no nodes.
                try { if (InviteParser.nodesOf(invite).isEmpty()) continue; }
                catch (Exception ex) { continue; }
            }
            // GTD needs all four keys, an MTU of 1280 to 1420 and a 64-char pin; its server must
            // equal the address only when there is no WireGuard part.
            if (hasGtd) {
                if (gtdServer.isEmpty() || gtdSni.isEmpty() || gtdPin.isEmpty()
                        || gtdPsk.isEmpty() || gtdMtu < 1280 || gtdMtu > 1420
                        || gtdPin.length() != 64
                        || (!wireGuard && !address.equals(gtdServer))) {
                    throw new IllegalArgumentException();
                }
            }
            // This branch builds a GTD-only profile, so GVC fields in the same entry are not read.
            if (hasGtd && !wireGuard) {
                // GTD-only profile.
                Profile p = new Profile(id, name, mode, gtdServer,
                        gtdSni, gtdPin, gtdPsk,
                        item.optString("gtdClientId", ""),
                        item.optString("gtdAddress", ""), gtdMtu);
                p.transport = transportChoice(item);
                state.profiles.add(p);
            } else if (hasGvc && !hasGtd && !wireGuard) {
                // GVC-only profile.
                if (gvcMtu < 1280 || gvcMtu > 1472 || !address.equals(gvcServer)) {
                    throw new IllegalArgumentException();
                }
                Profile p = new Profile(id, name, mode, gvcServer, gvcPsk,
                        item.optString("gvcClientId", ""),
                        item.optString("gvcAddress", ""), gvcMtu);
                p.transport = transportChoice(item);
                state.profiles.add(p);
            } else {
                Profile profile = new Profile(id, name, address, password, mode,
                        wgServer, wgPriv, wgPub, wgIp, wgGw, wgPrefix, wgMtu,
                        obf, invite, activeNode, gtdServer, gtdSni, gtdPin,
                        gtdPsk, item.optString("gtdClientId", ""),
                        item.optString("gtdAddress", ""), gtdMtu);
                // The GVC half is attached after construction because the full constructor always
                // clears it.
                if (hasGvc) {
                    if (gvcMtu < 1280 || gvcMtu > 1472) {
                        throw new IllegalArgumentException();
                    }
                    profile.gvcServer = gvcServer;
                    profile.gvcPsk = gvcPsk;
                    profile.gvcClientId = item.optString("gvcClientId", "");
                    profile.gvcAddress = item.optString("gvcAddress", "");
                    profile.gvcMtu = gvcMtu;
                }
                profile.transport = transportChoice(item);
                // normalizeHalves overrides the stored halves with those of the active node
                // whenever the invite parses and has nodes.
                state.profiles.add(normalizeHalves(profile));
            }
        }
        // Example: with stored profiles, selectedId "" is rejected, while a selectedId naming no
        // stored profile moves to the first profile.
        if (!state.profiles.isEmpty() && find(state, state.selectedId) == null) {
            // An empty selection with stored profiles is rejected; an unknown one falls back to the first.
            if (state.selectedId.isEmpty()) throw new IllegalArgumentException();
            state.selectedId = state.profiles.get(0).id;
        }
        // With no profiles, the selection is forced to "".
        if (state.profiles.isEmpty()) state.selectedId = "";
        return state;
    }

    /**
     * Linear search by id; a null id matches nothing and gives null.
     */
    private static Profile find(State state, String id) {
        for (Profile profile : state.profiles) if (profile.id.equals(id)) return profile;
        return null;
    }

    /** Only known transport values are kept; anything else reads as no choice. */
    private static String transportChoice(JSONObject item) {
        String t = item.optString("transport", "");
        return "gtd".equals(t) || "wireguard".equals(t) || "gvc".equals(t) ? t : "";
    }

    /** Записывает локальный выбор транспорта канала. */
    public synchronized void setTransport(String id, String transport) {
        // Any value other than the three known names is stored as "". The loaded profile's mutable
        // transport field is set in place and the file is always rewritten.
        synchronized (LOCK) {
            if (!"gtd".equals(transport) && !"wireguard".equals(transport)
                    && !"gvc".equals(transport)) {
                transport = "";
            }
            State state = load();
            Profile profile = find(state, id);
            if (profile == null) throw new IllegalArgumentException("профиль не найден");
            profile.transport = transport;
            save(state);
        }
    }

    /**
     * A null activeNode keeps the source's value; any non-null one, "" included, replaces it.
     */
    private static Profile copyOf(Profile source, String name, String mode, String activeNode) {
        // Copies every field, including the GTD and GVC halves, so that a change of
        // name, mode or active node keeps them.
        Profile copy = new Profile(source.id, name, source.address, source.password, mode,
                source.wgServer, source.wgPrivateKey, source.wgServerKey, source.wgClientIp,
                source.wgGateway, source.wgPrefixLen, source.wgMtu, source.obfKey,
                source.inviteJson, activeNode == null ? source.activeNode : activeNode,
                source.gtdServer, source.gtdSni, source.gtdPin, source.gtdPsk,
                source.gtdClientId, source.gtdAddress, source.gtdMtu);
        copy.transport = source.transport;
        copy.gvcServer = source.gvcServer;
        copy.gvcPsk = source.gvcPsk;
        copy.gvcClientId = source.gvcClientId;
        copy.gvcAddress = source.gvcAddress;
        copy.gvcMtu = source.gvcMtu;
        return copy;
    }

    /**
     * Accepts exactly one JSON object: nextClean returns 0 only at the end of input, so "{} x" and
     * "{}{}" are rejected, as is any top-level array.
     */
    private static JSONObject parseObject(String text) throws Exception {
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new IllegalArgumentException();
        }
        return (JSONObject) value;
    }

    /**
     * Unlike optString, it does not coerce: a missing key makes JSONObject.get throw, and a number
     * or boolean value is rejected.
     */
    private static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException();
        return (String) value;
    }

    /**
     * Accepts any Number equal to 1, such as 1 or 1.0; rejects "1", 2 and true.
     */
    private static boolean isVersionOne(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() == 1.0;
    }

    private static void validateUuid(String value) {
        // UUID.fromString accepts uppercase and short fields; only the canonical form passes.
        if (!UUID.fromString(value).toString().equals(value)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the trimmed name, which must be 1 to 120 chars with no ISO control characters such
     * as newline or tab.
     */
    private static String validateName(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (name.isEmpty() || name.length() > 120 || hasControls(name)) {
            throw new IllegalArgumentException("Название должно содержать от 1 до 120 символов без переводов строк.");
        }
        return name;
    }

    /**
     * Takes the last path segment with either slash kind, drops a ".wvprofile" suffix in any case
     * and cuts the result to 120 chars instead of rejecting it. Example: "C:\Users\x\Home
     * VPN.WVPROFILE" gives "Home VPN".
     */
    private static String fallbackName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) return "Новый профиль";
        String name = fileName.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.trim();
        if (name.toLowerCase(Locale.ROOT).endsWith(".wvprofile")) {
            name = name.substring(0, name.length() - ".wvprofile".length()).trim();
        }
        if (name.isEmpty() || hasControls(name)) return "Новый профиль";
        return name.length() > 120 ? name.substring(0, 120) : name;
    }

    /**
     * Accepts only a hierarchical HTTPS URL with a host and no user info, query or fragment, and
     * returns its canonical form.
     */
    private static String validateAddress(String value) throws Exception {
        if (value.isEmpty() || value.length() > MAX_IMPORT_BYTES || hasControls(value)) {
            throw new IllegalArgumentException();
        }
        URI uri = new URI(value);
        int port = uri.getPort();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque()
                || uri.getHost() == null || uri.getHost().isEmpty()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || port == 0 || port > 65535
                || uri.getRawAuthority().endsWith(":")) {
            throw new IllegalArgumentException();
        }
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (port == -1 || port == 443 ? "" : ":" + port)
                + path;
    }

    /**
     * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F.
     */
    private static boolean hasControls(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return true;
        }
        return false;
    }

    /**
     * One message for every read error, whether the file is damaged or the key cannot be used.
     */
    private static IllegalStateException readFailure() {
        return new IllegalStateException(
                "Не удалось открыть защищённое хранилище профилей. "
                        + "Данные повреждены или ключ недоступен; сохранённые профили не изменены.");
    }

    /**
     * Mutable in-memory snapshot of the store; each operation loads a fresh one, so nothing is
     * cached between calls.
     */
    private static final class State {
        String deviceId;
        String selectedId;
        final List<Profile> profiles = new ArrayList<>();
    }
}
