/*
 * Parses and strictly validates JSON invite documents in three formats: version 2 WireGuard
 * invites with a nodes list, and standalone GTD and GVC invites in version 1. Each entry point
 * removes a leading byte order mark, caps the text at 65536 chars, reads it with the nested Reader
 * into LinkedHashMap, ArrayList, String, Number, Boolean and null values, then checks fields with
 * req, opt, allow and the per-field validators and copies them into Invite, NodeEntry, GtdInvite
 * or GvcInvite. mergeRefresh validates an update document, puts the stored private key, name,
 * transport and GTD settings into it, and writes it back to text with writeJson. Every rejection
 * is an IllegalArgumentException with a short message naming the field or rule. All methods are
 * static and share no state between calls.
 */
package ru.telretia.webveil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Разбор и строгая проверка инвайтов. */
public final class InviteParser {
    /**
     * Everything is static, so the private constructor keeps instances from being created.
     */
    private InviteParser() {}

    /** Поверхностный разбор — только поле format инвайта. */
    public static String formatOf(String text) {
        // A null text is rejected here; an empty string passes on to the Reader, which fails with
        // "eof".
        if (text == null) throw new IllegalArgumentException("empty");
        // Only one leading byte order mark is removed, and it is removed before the length check,
        // so it does not count toward the limit.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // The limit counts UTF-16 chars, not bytes.
        if (text.length() > 65536) throw new IllegalArgumentException("too large");
        Reader r = new Reader(text);
        Object value = r.readValue();
        // end() rejects anything but whitespace after the first value, so text such as "{} x"
        // fails with "trailing".
        r.end();
        if (!(value instanceof Map)) throw new IllegalArgumentException("object");
        // Only format is read. Any JSON object whose format is a string passes, whatever its other
        // fields hold.
        Object fmt = ((Map<?, ?>) value).get("format");
        if (!(fmt instanceof String)) throw new IllegalArgumentException("format");
        return (String) fmt;
    }

    /** Разбор автономного инвайта GTD (format telretia-gtd-invite v1). */
    public static GtdInvite parseGtd(String text) {
        if (text == null) throw new IllegalArgumentException("empty");
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (text.length() > 65536) throw new IllegalArgumentException("too large");
        Reader r = new Reader(text);
        Object value = r.readValue();
        r.end();
        if (!(value instanceof Map)) throw new IllegalArgumentException("object");
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) value;
        // req has already rejected a missing or non-string format, so only a wrong value reaches
        // this throw.
        if (!"telretia-gtd-invite".equals(req(root, "format", String.class, "format"))) {
            throw new IllegalArgumentException("format");
        }
        // Any JSON number is accepted by type here; intValue turns it into the int that is
        // compared with 1.
        if (req(root, "version", Number.class, "version").intValue() != 1) {
            throw new IllegalArgumentException("version");
        }
        GtdInvite g = new GtdInvite();
        g.name = name(req(root, "name", String.class, "name"));
        // location is optional and defaults to "", which location() accepts.
        g.location = location(opt(root, "location", ""));
        Object gtd = root.get("gtd");
        // An absent gtd and an explicit null both reach this check as null and fail with "gtd".
        if (!(gtd instanceof Map)) throw new IllegalArgumentException("gtd");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) gtd;
        fillGtd(g, map);
        // Unknown keys are checked only after all fields are validated, so a bad field is reported
        // before an extra key. "slot" is allowed but never read.
        allow(root, "format", "version", "name", "location", "slot", "gtd");
        return g;
    }

    /** Разбор полей тоннеля GTD из мапы; client_id и address задаются только парой. */
    private static void fillGtd(GtdInvite g, Map<String, Object> map) {
        // Shared by parseGtd, parse, parseNodes and mergeRefresh. It fills every tunnel field of g
        // but leaves name and location alone.
        g.server = server(req(map, "server", String.class, "server"));
        g.sni = sni(req(map, "sni", String.class, "sni"));
        // The pin must be exactly 64 hex digits and is stored in lower case.
        g.pin = hex(req(map, "pin", String.class, "pin"), 64, "pin");
        g.psk = wgKey(req(map, "psk", String.class, "psk"), "psk");
        // An absent mtu defaults to 1420. A present one, including an explicit null that req
        // rejects, must lie in 1280..1420.
        g.mtu = map.containsKey("mtu") ? range(req(map, "mtu", Number.class, "mtu").intValue(), 1280, 1420, "mtu") : 1420;
        // An explicitly empty client_id or address counts the same as an absent one for the pair
        // rule below.
        String cid = map.containsKey("client_id") ? req(map, "client_id", String.class, "client_id") : "";
        String addr = map.containsKey("address") ? req(map, "address", String.class, "address") : "";
        // Both must be present or both absent. For example, client_id with no address gives cid
        // non-empty and addr "", so this fails with "pair".
        if (cid.isEmpty() != addr.isEmpty()) throw new IllegalArgumentException("pair");
        if (!cid.isEmpty()) {
            // The client id must be exactly 32 hex digits, stored in lower case. The address must
            // be a dotted IPv4 string.
            g.clientId = hex(cid, 32, "client_id");
            g.address = ip(addr, "address");
        }
        // Only these seven keys may appear inside a gtd object.
        allow(map, "server", "sni", "pin", "psk", "mtu", "client_id", "address");
    }

    /** Автономный GVC-инвайт (format telretia-gvc-invite v1). */
    public static GvcInvite parseGvc(String text) {
        if (text == null) throw new IllegalArgumentException("empty");
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (text.length() > 65536) throw new IllegalArgumentException("too large");
        Reader r = new Reader(text);
        Object value = r.readValue();
        r.end();
        if (!(value instanceof Map)) throw new IllegalArgumentException("object");
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) value;
        if (!"telretia-gvc-invite".equals(req(root, "format", String.class, "format"))) {
            throw new IllegalArgumentException("format");
        }
        if (req(root, "version", Number.class, "version").intValue() != 1) {
            throw new IllegalArgumentException("version");
        }
        GvcInvite g = new GvcInvite();
        g.name = name(req(root, "name", String.class, "name"));
        g.location = location(opt(root, "location", ""));
        Object gvc = root.get("gvc");
        if (!(gvc instanceof Map)) throw new IllegalArgumentException("gvc");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) gvc;
        g.server = server(req(map, "server", String.class, "server"));
        g.psk = wgKey(req(map, "psk", String.class, "psk"), "psk");
        // GVC limits differ from GTD: the default mtu is 1400 and the allowed range is 1280..1472.
        g.mtu = map.containsKey("mtu") ? range(req(map, "mtu", Number.class, "mtu").intValue(), 1280, 1472, "mtu") : 1400;
        String cid = map.containsKey("client_id") ? req(map, "client_id", String.class, "client_id") : "";
        String addr = map.containsKey("address") ? req(map, "address", String.class, "address") : "";
        // The same pair rule as for GTD: client_id and address must both be given or both be left
        // out.
        if (cid.isEmpty() != addr.isEmpty()) throw new IllegalArgumentException("pair");
        if (!cid.isEmpty()) {
            g.clientId = hex(cid, 32, "client_id");
            g.address = ip(addr, "address");
        }
        allow(root, "format", "version", "name", "server", "location", "slot", "gvc");
        // The root key list is checked first, then the keys of the gvc object.
        allow(map, "server", "psk", "mtu", "client_id", "address");
        return g;
    }

    /**
     * Applies the GVC rules used by parseGvc to a gvc object nested in a v2 invite or node.
     * Callers in this class do not then require the client_id/address pair, unlike the GTD blocks.
     */
    private static void fillGvc(GvcInvite g, Map<String, Object> map) {
        g.server = server(req(map, "server", String.class, "server"));
        g.psk = wgKey(req(map, "psk", String.class, "psk"), "psk");
        g.mtu = map.containsKey("mtu") ? range(req(map, "mtu", Number.class, "mtu").intValue(), 1280, 1472, "mtu") : 1400;
        String cid = map.containsKey("client_id") ? req(map, "client_id", String.class, "client_id") : "";
        String addr = map.containsKey("address") ? req(map, "address", String.class, "address") : "";
        if (cid.isEmpty() != addr.isEmpty()) throw new IllegalArgumentException("pair");
        if (!cid.isEmpty()) {
            g.clientId = hex(cid, 32, "client_id");
            g.address = ip(addr, "address");
        }
        allow(map, "server", "psk", "mtu", "client_id", "address");
    }

    /** SNI туннеля: 1..253 знаков, без управляющих и пробелов. */
    private static String sni(String value) {
        // Only the ASCII space is tested; other whitespace passes unless hasControls flags it.
        if (value == null || value.isEmpty() || value.length() > 253
                || hasControls(value) || value.contains(" ")) {
            throw new IllegalArgumentException("sni");
        }
        return value;
    }

    private static String hex(String value, int length, String field) {
        // The length must match exactly. For example, a 63-char pin fails even if every char is
        // hex, and the exception message is the field name.
        if (value == null || value.length() != length || !value.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException(field);
        }
        // Lower-casing makes hex values from different documents compare equal in sameGtd and
        // sameGvc even if their case differed.
        return value.toLowerCase();
    }

    /** Полностью разобранный инвайт v2. */
    public static final class Invite {
        public String name = "";
        public String server = "";
        public String location = "";
        public String obfKey = "";
        /**
         * parse only ever stores 2 here.
         */
        public int version;
        public String privateKey = "";
        public String serverKey = "";
        public String clientIp = "";
        public String gateway = "";
        /**
         * Holds the prefix length checked to 8..32.
         */
        public int prefixLen;
        public int mtu;
        /**
         * Filled by parseNodes. Index 0 is always the home node that restates the top-level server
         * and key.
         */
        public final List<NodeEntry> nodes = new ArrayList<>();
        /** Транспорт GTD (пустые строки = GTD не назначен). */
        public String gtdServer = "";
        public String gtdSni = "";
        public String gtdPin = "";
        public String gtdPsk = "";
        public String gtdClientId = "";
        public String gtdAddress = "";
        /**
         * Stays 0 when the document has no gtd block.
         */
        public int gtdMtu;
        /** Транспорт GVC (пустые = GVC не назначен). */
        public String gvcServer = "";
        public String gvcPsk = "";
        /**
         * Stays 0 when the document has no gvc block.
         */
        public int gvcMtu;
        /** transport документа: пусто (авто) | "hybrid" | "gtd" | "wg". */
        public String transport = "";

        /**
         * clientId and address are not part of this test, though parse sets both whenever a gtd
         * block is present.
         */
        public boolean hasGtd() {
            return !gtdServer.isEmpty() && !gtdSni.isEmpty() && !gtdPin.isEmpty() && !gtdPsk.isEmpty();
        }

        /**
         * Only server and psk are tested; gvcMtu is ignored.
         */
        public boolean hasGvc() {
            return !gvcServer.isEmpty() && !gvcPsk.isEmpty();
        }
    }

    /** Запись выдачи «все серверы»: WireGuard-пересказ сервера из nodes[]. */
    public static final class NodeEntry {
        public String server = "";
        public String location = "";
        public String obfKey = "";
        /** Транспорт GTD узла (null = узел без GTD). */
        public GtdInvite gtd;
        /** Транспорт GVC узла (null = GVC не назначен в этой выдаче). */
        public GvcInvite gvc;
        /** Индивидуальный приватный ключ; пусто = наследуемый. */
        public String privateKey = "";
        /**
         * As with the top level, these come from the node's own wg object and are always
         * validated, even when privateKey is inherited.
         */
        public String serverKey = "";
        public String clientIp = "";
        public String gateway = "";
        public int prefixLen;
        /**
         * Checked to 1280..1420, like the top-level wg mtu.
         */
        public int mtu;
    }

    /**
     * Top-level name, server, location and obf_key are validated before format and version. A
     * document of another format therefore fails on whichever of those fields it lacks first.
     */
    public static Invite parse(String text) {
        if (text == null) throw new IllegalArgumentException("empty");
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (text.length() > 65536) throw new IllegalArgumentException("too large");
        Reader r = new Reader(text);
        Object value = r.readValue();
        r.end();
        if (!(value instanceof Map)) throw new IllegalArgumentException("object");
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) value;
        Invite invite = new Invite();
        invite.name = name(req(root, "name", String.class, "name"));
        invite.server = server(req(root, "server", String.class, "server"));
        invite.location = location(opt(root, "location", ""));
        invite.obfKey = obfKey(req(root, "obf_key", String.class, "obf_key"));
        if (!"telretia-wg-invite".equals(req(root, "format", String.class, "format"))) {
            throw new IllegalArgumentException("format");
        }
        int version = req(root, "version", Number.class, "version").intValue();
        if (version != 2) throw new IllegalArgumentException("version");
        invite.version = version;
        // An absent or empty transport means automatic; besides that, only the three listed words
        // are accepted.
        String transport = opt(root, "transport", "");
        if (!transport.isEmpty()
                && !transport.equals("hybrid") && !transport.equals("gtd") && !transport.equals("wg")) {
            throw new IllegalArgumentException("transport");
        }
        invite.transport = transport;
        Object wg = root.get("wg");
        if (!(wg instanceof Map)) throw new IllegalArgumentException("wg");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) wg;
        // Both keys report the same message "key" on failure, so the message does not say which
        // key was bad.
        invite.privateKey = wgKey(req(map, "private_key", String.class, "key"), "key");
        invite.serverKey = wgKey(req(map, "server_key", String.class, "key"), "key");
        invite.clientIp = ip(req(map, "client_ip", String.class, "ip"), "ip");
        invite.gateway = ip(req(map, "gateway", String.class, "ip"), "ip");
        // For example, prefix_len 24 passes, while 7 or 33 fails with "prefix".
        invite.prefixLen = range(req(map, "prefix_len", Number.class, "prefix").intValue(), 8, 32, "prefix");
        invite.mtu = range(req(map, "mtu", Number.class, "mtu").intValue(), 1280, 1420, "mtu");
        // The root key list is checked before gtd, gvc and nodes are read, so an extra root key is
        // reported before any error inside those blocks.
        allow(root, "format", "version", "name", "server", "location", "obf_key", "slot",
                "wg", "nodes", "gtd", "gvc", "transport");
        GtdInvite homeGtd = null;
        Object gtd = root.get("gtd");
        // gtd is optional at the top level; an explicit null is treated as absent.
        if (gtd != null) {
            if (!(gtd instanceof Map)) throw new IllegalArgumentException("gtd");
            @SuppressWarnings("unchecked")
            Map<String, Object> gtdMap = (Map<String, Object>) gtd;
            homeGtd = new GtdInvite();
            fillGtd(homeGtd, gtdMap);
            // В инвайте v2 gtd обязан нести пару client_id/address.
            if (homeGtd.address.isEmpty()) throw new IllegalArgumentException("gtd pair");
            // The parsed block is copied into flat fields of Invite and is also passed to
            // parseNodes as the reference for the home node.
            invite.gtdServer = homeGtd.server;
            invite.gtdSni = homeGtd.sni;
            invite.gtdPin = homeGtd.pin;
            invite.gtdPsk = homeGtd.psk;
            invite.gtdClientId = homeGtd.clientId;
            invite.gtdAddress = homeGtd.address;
            invite.gtdMtu = homeGtd.mtu;
        }
        GvcInvite homeGvc = null;
        Object gvc = root.get("gvc");
        if (gvc != null) {
            if (!(gvc instanceof Map)) throw new IllegalArgumentException("gvc");
            @SuppressWarnings("unchecked")
            Map<String, Object> gvcMap = (Map<String, Object>) gvc;
            homeGvc = new GvcInvite();
            // The GVC block is optional too, and its client_id and address are not copied into
            // Invite.
            fillGvc(homeGvc, gvcMap);
            invite.gvcServer = homeGvc.server;
            invite.gvcPsk = homeGvc.psk;
            invite.gvcMtu = homeGvc.mtu;
        }
        // parseNodes compares against invite.server and invite.privateKey, so it must run after
        // both are set above.
        invite.nodes.addAll(parseNodes(root, invite, homeGtd, homeGvc));
        // The wg key list is checked last, after every node has been parsed.
        allow(map, "private_key", "server_key", "client_ip", "gateway", "prefix_len", "mtu");
        return invite;
    }

    /** Разбор nodes[] с проверкой инвариантов домашнего узла. */
    private static List<NodeEntry> parseNodes(Map<String, Object> root, Invite invite,
                                              GtdInvite homeGtd, GvcInvite homeGvc) {
        Object value = root.get("nodes");
        if (!(value instanceof List)) throw new IllegalArgumentException("nodes");
        List<?> raw = (List<?>) value;
        if (raw.isEmpty()) throw new IllegalArgumentException("nodes");
        List<NodeEntry> nodes = new ArrayList<>();
        // Server strings are compared exactly, so the same host written in a different case counts
        // as a different node.
        Set<String> servers = new HashSet<>();
        for (Object item : raw) {
            if (!(item instanceof Map)) throw new IllegalArgumentException("node");
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) item;
            NodeEntry node = new NodeEntry();
            node.server = server(req(map, "server", String.class, "server"));
            node.location = location(opt(map, "location", ""));
            node.obfKey = obfKey(req(map, "obf_key", String.class, "obf_key"));
            Object wg = map.get("wg");
            if (!(wg instanceof Map)) throw new IllegalArgumentException("wg");
            @SuppressWarnings("unchecked")
            Map<String, Object> wgMap = (Map<String, Object>) wg;
            Object privateKey = wgMap.get("private_key");
            // A private_key of another type, such as a number, falls to the else branch, where req
            // rejects it with "key".
            if (privateKey == null || (privateKey instanceof String && ((String) privateKey).isEmpty())) {
                node.privateKey = ""; // нет ключа или пустая строка = наследуемый ключ
            } else {
                node.privateKey = wgKey(req(wgMap, "private_key", String.class, "key"), "key");
            }
            node.serverKey = wgKey(req(wgMap, "server_key", String.class, "key"), "key");
            node.clientIp = ip(req(wgMap, "client_ip", String.class, "ip"), "ip");
            node.gateway = ip(req(wgMap, "gateway", String.class, "ip"), "ip");
            node.prefixLen = range(req(wgMap, "prefix_len", Number.class, "prefix").intValue(), 8, 32, "prefix");
            node.mtu = range(req(wgMap, "mtu", Number.class, "mtu").intValue(), 1280, 1420, "mtu");
            Object gtd = map.get("gtd");
            if (gtd != null) {
                if (!(gtd instanceof Map)) throw new IllegalArgumentException("gtd");
                @SuppressWarnings("unchecked")
                Map<String, Object> gtdMap = (Map<String, Object>) gtd;
                node.gtd = new GtdInvite();
                fillGtd(node.gtd, gtdMap);
                // As at the top level, a node's gtd block must carry the client_id/address pair.
                if (node.gtd.address.isEmpty()) throw new IllegalArgumentException("gtd pair");
            }
            Object gvc = map.get("gvc");
            if (gvc != null) {
                if (!(gvc instanceof Map)) throw new IllegalArgumentException("gvc");
                @SuppressWarnings("unchecked")
                Map<String, Object> gvcMap = (Map<String, Object>) gvc;
                node.gvc = new GvcInvite();
                // A node's gvc block has no pair requirement.
                fillGvc(node.gvc, gvcMap);
            }
            allow(map, "server", "location", "obf_key", "wg", "gtd", "gvc");
            allow(wgMap, "private_key", "server_key", "client_ip", "gateway", "prefix_len", "mtu");
            // The duplicate check runs only after the node has been fully validated, so a
            // malformed duplicate reports its field error first.
            if (!servers.add(node.server)) throw new IllegalArgumentException("dup");
            nodes.add(node);
        }
        // Верхний уровень документа — пересказ nodes[0].
        NodeEntry home = nodes.get(0);
        // invite.privateKey is always a validated non-empty key, so nodes[0] cannot inherit. It
        // must carry an explicit key equal to the top-level one.
        if (!home.server.equals(invite.server) || !home.privateKey.equals(invite.privateKey)) {
            throw new IllegalArgumentException("home");
        }
        // В инвайте один ключ клиента: наследуемый (пустой) либо совпадает с верхним.
        for (NodeEntry node : nodes) {
            if (!node.privateKey.isEmpty() && !node.privateKey.equals(invite.privateKey)) {
                throw new IllegalArgumentException("key");
            }
        }
        // When both exist, the home node's gtd must equal the top-level one. When the node has
        // none, it takes the same GtdInvite object as the top level.
        if (homeGtd != null) {
            if (home.gtd != null && !sameGtd(home.gtd, homeGtd)) throw new IllegalArgumentException("gtd home");
            if (home.gtd == null) home.gtd = homeGtd;
        }
        if (homeGvc != null) {
            if (home.gvc != null && !sameGvc(home.gvc, homeGvc)) throw new IllegalArgumentException("gvc home");
            if (home.gvc == null) home.gvc = homeGvc;
        }
        return nodes;
    }

    /**
     * Returns false if either argument is null. name and location are not compared.
     */
    static boolean sameGtd(GtdInvite a, GtdInvite b) {
        return a != null && b != null
                && a.server.equals(b.server) && a.sni.equals(b.sni) && a.pin.equals(b.pin)
                && a.psk.equals(b.psk) && a.mtu == b.mtu && a.clientId.equals(b.clientId)
                && a.address.equals(b.address);
    }

    /**
     * Compares the same fields as sameGtd minus sni and pin; name and location are ignored.
     */
    static boolean sameGvc(GvcInvite a, GvcInvite b) {
        return a != null && b != null
                && a.server.equals(b.server) && a.psk.equals(b.psk) && a.mtu == b.mtu
                && a.clientId.equals(b.clientId) && a.address.equals(b.address);
    }

    /** Выдача «все серверы» для проб. */
    public static List<NodeEntry> nodesOf(String text) {
        // Runs the full parse, so every node comes back validated and nodes[0] is the home node.
        return parse(text).nodes;
    }

    /**
     * Продлить сохранённый профиль свежей выдачей серверов. Ничего не сохраняет —
     * возвращает обновлённую строку документа.
     */
    public static String mergeRefresh(String existingText, String updateText) {
        // A stored profile with no saved document cannot be merged, so the user is told to import
        // the invite again.
        if (existingText == null || existingText.isEmpty()) {
            throw new IllegalArgumentException("старый профиль без документа v2 — переимпортируйте приглашение");
        }
        // The stored document is fully parsed again, so a stored text that fails validation also
        // aborts the merge.
        Invite existing = parse(existingText);
        // The update is kept as a raw mutable map, because fields are added to it and it is
        // written back out as text.
        Map<String, Object> root = readRoot(updateText);
        if (!"telretia-wg-invite".equals(req(root, "format", String.class, "format"))) {
            throw new IllegalArgumentException("format");
        }
        if (req(root, "version", Number.class, "version").intValue() != 2) {
            throw new IllegalArgumentException("version");
        }
        String homeServer = server(req(root, "server", String.class, "server"));
        // Called only to validate; the returned value is not needed.
        obfKey(req(root, "obf_key", String.class, "obf_key"));

        // Обновление не должно нести приватный ключ: его подставляет сохранённый профиль.
        Map<String, Object> wg = mapOf(root.get("wg"), "wg");
        Object topKey = wg.get("private_key");
        // An explicit null private_key also passes, because get returns null for it.
        if (topKey != null && !(topKey instanceof String && ((String) topKey).isEmpty())) {
            throw new IllegalArgumentException("приватный ключ в обновлении");
        }
        // Everything in wg except private_key gets the same checks parse applies.
        checkNodeHalf(wg);

        List<?> nodes = root.get("nodes") instanceof List ? (List<?>) root.get("nodes") : null;
        if (nodes == null || nodes.isEmpty()) throw new IllegalArgumentException("nodes");

        Set<String> seen = new HashSet<>();
        Map<String, Object> homeNode = null;
        Map<String, Object> homeGvc = null;
        for (Object item : nodes) {
            Map<String, Object> node = mapOf(item, "node");
            String nodeServer = server(req(node, "server", String.class, "server"));
            // Node fields are validated but not stored; the node map itself is later written out
            // unchanged, apart from the home node's key and gtd.
            location(opt(node, "location", ""));
            obfKey(req(node, "obf_key", String.class, "obf_key"));
            Map<String, Object> nwg = mapOf(node.get("wg"), "wg");
            Object nk = nwg.get("private_key");
            if (nk != null && !(nk instanceof String && ((String) nk).isEmpty())) {
                throw new IllegalArgumentException("приватный ключ в обновлении");
            }
            checkNodeHalf(nwg);
            Object ngtd = node.get("gtd");
            // Node gtd blocks must carry the client_id/address pair here too, as parse will
            // demand.
            if (ngtd != null) {
                GtdInvite g = new GtdInvite();
                fillGtd(g, mapOf(ngtd, "gtd"));
                if (g.address.isEmpty()) throw new IllegalArgumentException("gtd pair");
            }
            // The home node's gvc map is kept so that it can become the document's top-level gvc.
            Map<String, Object> ngvc = null;
            Object gvcValue = node.get("gvc");
            if (gvcValue != null) {
                ngvc = mapOf(gvcValue, "gvc");
                GvcInvite g = new GvcInvite();
                fillGvc(g, ngvc);
            }
            if (!seen.add(nodeServer)) throw new IllegalArgumentException("dup");
            // The first node becomes the home node and must name the same server as the update's
            // top level. Because nodes is non-empty, homeNode is always set after the loop.
            if (homeNode == null) {
                if (!nodeServer.equals(homeServer)) throw new IllegalArgumentException("первый узел не домашний");
                homeNode = node;
                homeGvc = ngvc;
            }
        }

        // Приватный ключ берётся из сохранённого профиля.
        wg.put("private_key", existing.privateKey);
        mapOf(homeNode.get("wg"), "wg").put("private_key", existing.privateKey);
        root.put("name", existing.name); // переименование пользователя переживает обновление
        // A transport given in the update takes precedence; the stored one fills in only when the
        // update has none.
        if (!root.containsKey("transport") && !existing.transport.isEmpty()) {
            root.put("transport", existing.transport); // transport сохранённого профиля не теряется
        }

        // GTD документа не должен противоречить домашнему узлу.
        Object rootGtd = root.get("gtd");
        // A top-level gtd in the update is validated. It is then copied into a home node that has
        // none, or checked against the one the home node already has.
        if (rootGtd != null) {
            Map<String, Object> rg = mapOf(rootGtd, "gtd");
            GtdInvite g = new GtdInvite();
            fillGtd(g, rg);
            if (homeNode != null) {
                Object hg = homeNode.get("gtd");
                if (hg == null) {
                    // The same map object now sits under two keys, so writeJson writes its
                    // contents twice.
                    homeNode.put("gtd", rg);
                } else {
                    GtdInvite h = new GtdInvite();
                    fillGtd(h, mapOf(hg, "gtd"));
                    if (!sameGtd(g, h)) throw new IllegalArgumentException("gtd домашнего узла противоречит верхнему");
                }
            }
        } else if (homeNode.get("gtd") != null) {
            // The update's home node carries its own GTD: the top level retells it, as parse requires.
            root.put("gtd", homeNode.get("gtd"));
        } else if (existing.hasGtd()) {
            // GTD сохранённого профиля переживает обновление без gtd.
            Map<String, Object> gtd = new LinkedHashMap<>();
            // Rebuilt from the flat Invite fields. mtu is written as an int, and client_id and
            // address are added only when non-empty.
            gtd.put("server", existing.gtdServer);
            gtd.put("sni", existing.gtdSni);
            gtd.put("pin", existing.gtdPin);
            gtd.put("psk", existing.gtdPsk);
            gtd.put("mtu", existing.gtdMtu);
            if (!existing.gtdClientId.isEmpty()) gtd.put("client_id", existing.gtdClientId);
            if (!existing.gtdAddress.isEmpty()) gtd.put("address", existing.gtdAddress);
            root.put("gtd", gtd);
        }
        // GVC документа берётся только из домашнего узла обновления.
        if (homeGvc != null) root.put("gvc", homeGvc); else root.remove("gvc");

        StringBuilder out = new StringBuilder();
        writeJson(out, root);
        return out.toString();
    }

    /** Корневой объект JSON-документа без проверки полей. */
    private static Map<String, Object> readRoot(String text) {
        // Runs the same entry steps as parse (null check, BOM, size cap, trailing check) but
        // validates no fields.
        if (text == null) throw new IllegalArgumentException("empty");
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (text.length() > 65536) throw new IllegalArgumentException("too large");
        Reader r = new Reader(text);
        Object value = r.readValue();
        r.end();
        return mapOf(value, "object");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapOf(Object value, String field) {
        // The message names the expected field; a null or non-object value fails the same way.
        if (!(value instanceof Map)) throw new IllegalArgumentException(field);
        return (Map<String, Object>) value;
    }

    /**
     * The key, address, prefix and mtu ranges match those parse applies to each wg object. Return
     * values are discarded.
     */
    private static void checkNodeHalf(Map<String, Object> wg) {
        wgKey(req(wg, "server_key", String.class, "key"), "key");
        ip(req(wg, "client_ip", String.class, "ip"), "ip");
        ip(req(wg, "gateway", String.class, "ip"), "ip");
        range(req(wg, "prefix_len", Number.class, "prefix").intValue(), 8, 32, "prefix");
        range(req(wg, "mtu", Number.class, "mtu").intValue(), 1280, 1420, "mtu");
    }

    /** Сериализация для повторного чтения Reader: строки, Map в порядке вставки, Number, Boolean, null, List. */
    private static void writeJson(StringBuilder sb, Object value) {
        // Handles exactly the types Reader produces: null, String, Boolean, Number, Map and List.
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            writeJsonString(sb, (String) value);
        } else if (value instanceof Boolean || value instanceof Number) {
            // Numbers are written with toString, so Integer 1420 becomes "1420".
            sb.append(value);
        } else if (value instanceof Map) {
            // Keys come out in map iteration order, which is insertion order for the LinkedHashMap
            // values that Reader builds.
            sb.append('{');
            boolean first = true;
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!first) sb.append(',');
                writeJsonString(sb, entry.getKey());
                sb.append(':');
                writeJson(sb, entry.getValue());
                first = false;
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) sb.append(',');
                writeJson(sb, item);
                first = false;
            }
            sb.append(']');
        } else {
            // Any other type fails with "write".
            throw new IllegalArgumentException("write");
        }
    }

    private static void writeJsonString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    // --- поля ---------------------------------------------------------------

    private static <T> T req(Map<String, Object> map, String key, Class<T> type, String field) {
        // A missing key and an explicit JSON null are treated alike. The field argument, not the
        // key, becomes the exception message.
        Object value = map.get(key);
        if (value == null || !type.isInstance(value)) throw new IllegalArgumentException(field);
        return type.cast(value);
    }

    /**
     * A missing key or explicit null returns def. A non-string fails with the key itself as the
     * message.
     */
    private static String opt(Map<String, Object> map, String key, String def) {
        Object value = map.get(key);
        if (value == null) return def;
        if (!(value instanceof String)) throw new IllegalArgumentException(key);
        return (String) value;
    }

    /**
     * The message holds only the size of the allowed list, not the unknown key. For example, an
     * unknown key in a node object gives "extra:6".
     */
    private static void allow(Map<String, Object> map, String... keys) {
        for (String key : map.keySet()) {
            boolean known = false;
            for (String allowed : keys) if (allowed.equals(key)) known = true;
            if (!known) throw new IllegalArgumentException("extra:" + keys.length);
        }
    }

    private static String name(String value) {
        // Surrounding whitespace is removed, and the trimmed value is what gets stored. A name
        // that is blank after trimming fails.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty() || trimmed.length() > 120 || hasControls(trimmed)) {
            throw new IllegalArgumentException("name");
        }
        return trimmed;
    }

    /**
     * Expects host:port. For example, "h:443" splits into host "h" and port 443.
     */
    private static String server(String value) {
        if (value == null || value.isEmpty() || value.length() > 260 || hasControls(value)) {
            throw new IllegalArgumentException("server");
        }
        // The last colon is the split point, so a host that itself holds colons keeps all but the
        // final one.
        int colon = value.lastIndexOf(':');
        // colon <= 0 covers both a missing colon and a leading colon; a trailing colon leaves no
        // port.
        if (colon <= 0 || colon == value.length() - 1) throw new IllegalArgumentException("server");
        String host = value.substring(0, colon);
        String port = value.substring(colon + 1);
        if (host.isEmpty() || host.length() > 253 || host.contains(" ") || host.contains("/")) {
            throw new IllegalArgumentException("server");
        }
        try {
            int p = Integer.parseInt(port);
            // This exception is thrown inside the try, but it is not a NumberFormatException, so
            // it passes through the catch unchanged.
            if (p < 1 || p > 65535) throw new IllegalArgumentException("server");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("server");
        }
        return value;
    }

    private static String location(String value) {
        // An empty location is allowed. Only the length and control chars are checked.
        if (value.length() > 64 || hasControls(value)) throw new IllegalArgumentException("location");
        return value;
    }

    private static String obfKey(String value) {
        // Accepts both standard and URL-safe base64 alphabets plus "=", from 1 to 128 chars.
        if (value.isEmpty() || value.length() > 128 || !value.matches("[A-Za-z0-9+/=_-]+")) {
            throw new IllegalArgumentException("obf_key");
        }
        return value;
    }

    /** Ключ WireGuard — base64-32 (44 знака) или hex-64. */
    private static String wgKey(String value, String field) {
        // Callers pass values that req has already checked are non-null strings. 43 base64 chars
        // plus one "=" make the 44-char form of a 32-byte key.
        if (value.matches("[A-Za-z0-9+/]{43}=") || value.matches("[0-9a-fA-F]{64}")) return value;
        throw new IllegalArgumentException(field);
    }

    private static String ip(String value, String field) {
        // The -1 limit keeps empty trailing parts, so "1.2.3." yields four parts, and the empty
        // last one fails in parseInt.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) throw new IllegalArgumentException(field);
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255 || (part.length() > 1 && part.startsWith("0"))) {
                    throw new IllegalArgumentException(field);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(field);
            }
        }
        return value;
    }

    /**
     * Both bounds are inclusive.
     */
    private static int range(int v, int min, int max, String field) {
        if (v < min || v > max) throw new IllegalArgumentException(field);
        return v;
    }

    /**
     * isISOControl flags U+0000..U+001F and U+007F..U+009F.
     */
    private static boolean hasControls(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) return true;
        }
        return false;
    }

    /** Автономный инвайт GTD (format telretia-gtd-invite v1). */
    public static final class GtdInvite {
        /**
         * name and location are set only by parseGtd; fillGtd fills the other fields.
         */
        public String name = "";
        public String server = "";
        public String location = "";
        public String sni = "";
        public String pin = "";
        public String psk = "";
        /**
         * Holds the mtu checked to 1280..1420, or the default 1420.
         */
        public int mtu;
        /**
         * clientId and address stay "" when the pair is absent.
         */
        public String clientId = "";
        public String address = "";
    }

    /** Автономный инвайт GVC (format telretia-gvc-invite v1). */
    public static final class GvcInvite {
        /**
         * name and location are set only by parseGvc; fillGvc fills the other fields.
         */
        public String name = "";
        public String server = "";
        public String location = "";
        public String psk = "";
        /**
         * Holds the mtu checked to 1280..1472, or the default 1400.
         */
        public int mtu;
        public String clientId = "";
        public String address = "";
    }

    /** Минимальный строгий JSON-парсер. */
    static final class Reader {
        private final String text;
        /**
         * Index of the next unread char, advanced by every read method.
         */
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Must be called after readValue so that non-whitespace after the value is rejected.
         */
        void end() {
            skip();
            if (pos != text.length()) throw new IllegalArgumentException("trailing");
        }

        /**
         * The first non-whitespace char decides the value type; any other char fails with "value".
         */
        Object readValue() {
            skip();
            if (pos >= text.length()) throw new IllegalArgumentException("eof");
            char c = text.charAt(pos);
            if (c == '{') return readObject();
            if (c == '[') return readArray();
            if (c == '"') return readString();
            // match advances only when the whole word is present, so "tru" falls through to the
            // "value" error.
            if (c == 't' && match("true")) return Boolean.TRUE;
            if (c == 'f' && match("false")) return Boolean.FALSE;
            if (c == 'n' && match("null")) return null;
            if (c == '-' || (c >= '0' && c <= '9')) return readNumber();
            throw new IllegalArgumentException("value");
        }

        private List<Object> readArray() {
            List<Object> array = new ArrayList<>();
            // Steps past the '['. peek returns '\0' at the end of the text, so an unclosed array
            // fails with "array".
            pos++;
            skip();
            if (peek() == ']') {
                pos++;
                return array;
            }
            while (true) {
                array.add(readValue());
                skip();
                char c = peek();
                if (c == ',') {
                    pos++;
                    continue;
                }
                if (c == ']') {
                    pos++;
                    break;
                }
                throw new IllegalArgumentException("array");
            }
            return array;
        }

        private Map<String, Object> readObject() {
            // LinkedHashMap keeps key order, which writeJson depends on to write fields back in
            // their original order.
            Map<String, Object> object = new LinkedHashMap<>();
            pos++;
            skip();
            if (peek() == '}') {
                pos++;
                return object;
            }
            while (true) {
                skip();
                // Object keys must be strings; an unquoted key fails with "key".
                if (pos >= text.length() || text.charAt(pos) != '"') throw new IllegalArgumentException("key");
                String key = readString();
                // Duplicate keys are rejected rather than overwritten, so the map never holds two
                // values for one key.
                if (object.containsKey(key)) throw new IllegalArgumentException("dup");
                skip();
                expect(':');
                object.put(key, readValue());
                skip();
                char c = peek();
                if (c == ',') {
                    pos++;
                    continue;
                }
                if (c == '}') {
                    pos++;
                    break;
                }
                throw new IllegalArgumentException("object");
            }
            return object;
        }

        private String readString() {
            // Steps past the opening quote. The loop returns at the closing quote.
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    if (pos >= text.length()) throw new IllegalArgumentException("escape");
                    char e = text.charAt(pos++);
                    switch (e) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            if (pos + 4 > text.length()) throw new IllegalArgumentException("escape");
                            try {
                                sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException nfe) {
                                throw new IllegalArgumentException("escape");
                            }
                            pos += 4;
                            break;
                        default: throw new IllegalArgumentException("escape");
                    }
                } else {
                    // Raw chars below 0x20 must be escaped inside strings.
                    if (c < 0x20) throw new IllegalArgumentException("control");
                    sb.append(c);
                }
            }
            // The text ended before a closing quote.
            throw new IllegalArgumentException("string");
        }

        private Number readNumber() {
            int start = pos;
            if (peek() == '-') pos++;
            if (pos < text.length() && text.charAt(pos) == '0') {
                pos++;
            } else {
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            }
            boolean isFloat = false;
            if (pos < text.length() && text.charAt(pos) == '.') {
                isFloat = true;
                pos++;
                if (pos >= text.length() || !Character.isDigit(text.charAt(pos))) {
                    throw new IllegalArgumentException("number");
                }
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            }
            // A number must be followed by a comma, closing bracket or whitespace. This rejects
            // exponents such as 1e3, and also a number that ends the text.
            if (pos >= text.length() || ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                throw new IllegalArgumentException("number");
            }
            String raw = text.substring(start, pos);
            try {
                if (isFloat) return Double.parseDouble(raw);
                long v = Long.parseLong(raw);
                // A value that fits in an int becomes Integer, otherwise Long. For example,
                // 3000000000 becomes a Long. Values beyond the long range fail with "number".
                return (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) ? (int) v : v;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("number");
            }
        }

        private boolean match(String word) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return true;
            }
            return false;
        }

        /**
         * Returns '\0' at the end of the text so that callers can compare without a bounds check.
         */
        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) {
            skip();
            // Any char other than the expected one, or the end of the text, fails with "punct".
            if (pos >= text.length() || text.charAt(pos) != c) throw new IllegalArgumentException("punct");
            pos++;
        }

        /**
         * Only space, tab, carriage return and newline count as whitespace.
         */
        private void skip() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') pos++;
                else break;
            }
        }
    }
}
