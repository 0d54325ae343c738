/*
 * Runs a loopback Exchange ActiveSync server over HTTP or HTTPS that keeps one mailbox in memory.
 * Apart from OPTIONS, each request passes the Basic check in authorized, then the policy-key check
 * (except Provision and Ping) and WBXML parsing, and then reaches one synchronized command method
 * that reads and changes the shared collections. A single counter, seq, orders every change:
 * newItem and touch stamp items with it, and Sync turns the client's key into the last seq that
 * client has seen so it can pick what to send. Commands and seeding methods that change the
 * mailbox call notifyAll, so a waiting Ping wakes and checks its folders again. The public methods
 * after Ping seed and read the mailbox directly.
 */
package pl.meldetro.stubs.eas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: a small Exchange ActiveSync server for loopback (127.0.0.1), for tests and for running
 * the app against. HTTPS (a self-signed key made with the JDK's keytool) or plain HTTP, WBXML
 * bodies. It keeps one mailbox in memory: the folders a new mailbox has, and the items the client
 * adds, changes, moves, sends or answers. It answers OPTIONS, Provision, FolderSync, Sync (mail,
 * calendar, contacts, tasks, notes), ItemOperations, MoveItems, SendMail, SmartReply,
 * SmartForward, Search (mailbox and address list), MeetingResponse, Ping and autodiscover. A wrong
 * user or password gets 401; a device without the policy key it was given gets 449.
 *
 * Start: java -cp target/classes pl.meldetro.stubs.eas.EasServer PORT USER PASSWORD [plain]
 */
public class EasServer {

    static final String VERSIONS = "2.5,12.0,12.1,14.0,14.1";

    static class Item {
        final String id;
        Wbxml data;
        int created;
        int modified;
        boolean deleted;
        /** The latest version came from the client, so it is not sent back in the answer that brought it. */
        boolean fromClient;

        Item(String id) {
            this.id = id;
        }
    }

    static class Collection {
        final String id;
        final String name;
        final int type;
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        /** The last sync key handed out for this collection. */
        int lastKey = -1;

        Collection(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        String dataClass() {
            switch (type) {
                case 7: case 15: return "Tasks";
                case 8: case 13: return "Calendar";
                case 9: case 14: return "Contacts";
                case 10: case 17: return "Notes";
                default: return "Email";
            }
        }
    }

    private final String user;
    private final String password;
    private final HttpServer http;
    private final Map<String, Collection> collections = new LinkedHashMap<String, Collection>();
    /** Final policy key per device id; a temporary key is kept until the device acknowledges it. */
    private final Map<String, String> policyKeys = new HashMap<String, String>();
    private final Map<String, String> tempKeys = new HashMap<String, String>();
    private int seq = 0;
    private int nextItem = 1;
    /** Longest a Ping waits, in seconds. */
    int maxPingSeconds = 60;

    public EasServer(int port, String user, String password, boolean tls) throws Exception {
        this.user = user;
        this.password = password;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            http = https;
        } else {
            http = HttpServer.create(address, 0);
        }
        String[][] folders = {{"Inbox", "2"}, {"Drafts", "3"}, {"Deleted Items", "4"},
                {"Sent Items", "5"}, {"Outbox", "6"}, {"Tasks", "7"}, {"Calendar", "8"},
                {"Contacts", "9"}, {"Notes", "10"}};
        for (int i = 0; i < folders.length; i++) {
            Collection c = new Collection(String.valueOf(i + 1), folders[i][0], Integer.parseInt(folders[i][1]));
            collections.put(c.id, c);
        }
        http.createContext("/Microsoft-Server-ActiveSync", this::handle);
        http.createContext("/autodiscover/autodiscover.xml", this::autodiscover);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: EasServer PORT USER PASSWORD [plain]");
            System.exit(2);
        }
        EasServer server = new EasServer(Integer.parseInt(args[0]), args[1], args[2],
                !(args.length > 3 && args[3].equals("plain")));
        server.start();
        System.out.println("Exchange ActiveSync stand-in on 127.0.0.1:" + server.getPort());
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("eas-stub", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "eas", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "easstub", "-keypass", "easstub").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "easstub".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "easstub".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- HTTP ----

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(user + ":" + password);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"eas\"");
                send(ex, 401, null, null);
                return;
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String cmd = query.getOrDefault("Cmd", "");
            if (ex.getRequestMethod().equals("OPTIONS")) {
                ex.getResponseHeaders().add("MS-ASProtocolVersions", VERSIONS);
                // The commands listed here are the only ones this server answers. Exchange also
                // offers others, such as FolderCreate, FolderDelete, FolderUpdate,
                // GetItemEstimate, Settings and ResolveRecipients; here those fall to the default
                // case and get 400.
                ex.getResponseHeaders().add("MS-ASProtocolCommands", "Sync,SendMail,SmartForward,SmartReply,"
                        + "FolderSync,MoveItems,ItemOperations,Search,MeetingResponse,Ping,Provision");
                send(ex, 200, null, null);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String device = query.getOrDefault("DeviceId", "");
            if (!cmd.equals("Provision") && !cmd.equals("Ping")) {
                String key = ex.getRequestHeaders().getFirst("X-MS-PolicyKey");
                synchronized (this) {
                    if (key == null || !key.equals(policyKeys.get(device))) {
                        // A missing or stale policy key always gets HTTP 449 here, whatever
                        // protocol version the client uses. Exchange answers clients on 14.0 and
                        // later with status 142 in the WBXML body instead.
                        send(ex, 449, null, null);
                        return;
                    }
                }
            }
            Wbxml request = null;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.contains("wbxml"))) {
                request = Wbxml.parse(body);
            }
            Wbxml response;
            switch (cmd) {
                case "Provision": response = provision(request, device); break;
                case "FolderSync": response = folderSync(request); break;
                case "Sync": response = sync(request); break;
                case "ItemOperations": response = itemOperations(request); break;
                case "MoveItems": response = moveItems(request); break;
                // SmartReply and SmartForward are filed just like SendMail, and the source item
                // the request names is ignored. The original message is therefore never added to
                // the reply or forward, as Exchange adds it when the client sends only the new
                // text.
                case "SendMail": case "SmartReply": case "SmartForward":
                    response = sendMail(request, body); break;
                case "Search": response = search(request); break;
                case "MeetingResponse": response = meetingResponse(request); break;
                case "Ping": response = ping(request); break;
                default:
                    send(ex, 400, null, null);
                    return;
            }
            boolean multipart = "T".equals(ex.getRequestHeaders().getFirst("MS-ASAcceptMultiPart"));
            if (response == null) {
                send(ex, 200, null, null);
            } else if (multipart && cmd.equals("ItemOperations")) {
                send(ex, 200, "application/vnd.ms-sync.multipart", multipart(response));
            } else {
                send(ex, 200, "application/vnd.ms-sync.wbxml", response.toBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private void autodiscover(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            send(ex, 401, null, null);
            return;
        }
        String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        int start = request.indexOf("<EMailAddress>");
        int end = request.indexOf("</EMailAddress>");
        String email = start < 0 || end < start ? user : request.substring(start + 14, end);
        String scheme = http instanceof HttpsServer ? "https" : "http";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
                + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\">"
                + "<User><DisplayName>" + user + "</DisplayName><EMailAddress>" + email + "</EMailAddress></User>"
                + "<Action><Settings><Server><Type>MobileSync</Type><Url>" + scheme + "://127.0.0.1:" + getPort()
                + "/Microsoft-Server-ActiveSync</Url><Name>" + scheme + "://127.0.0.1:" + getPort()
                + "/Microsoft-Server-ActiveSync</Name></Server></Settings></Action></Response></Autodiscover>";
        send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- commands ----

    private synchronized Wbxml provision(Wbxml request, String device) {
        Wbxml response = new Wbxml(901).add(907, "1");
        Wbxml policy = request == null || request.child(902) == null ? null : request.child(902).child(903);
        if (policy == null) {
            response.child(907).text = "2";
            return response;
        }
        Wbxml out = response.add(902).add(903).add(904, policy.value(904));
        String ack = policy.value(905);
        if (ack == null) {
            String temp = String.valueOf(1000000 + (int) (Math.random() * 8999999));
            tempKeys.put(device, temp);
            out.add(907, "1").add(905, temp);
            out.add(906).add(909).add(910, "0");
        } else if (ack.equals(tempKeys.get(device))) {
            String key = String.valueOf(Integer.parseInt(ack) + 1);
            tempKeys.remove(device);
            policyKeys.put(device, key);
            out.add(907, "1").add(905, key);
        } else {
            out.add(907, "5");
        }
        return response;
    }

    private synchronized Wbxml folderSync(Wbxml request) {
        String key = request == null ? "0" : request.value(466);
        Wbxml response = new Wbxml(470);
        // Only keys 0 and 1 are accepted, and the answer always hands out key 1. The folder list
        // here never changes, so, unlike Exchange, no later FolderSync ever reports a folder that
        // was added, renamed or removed.
        if (!"0".equals(key) && !"1".equals(key)) {
            response.add(460, "9");
            return response;
        }
        response.add(460, "1").add(466, "1");
        Wbxml changes = response.add(462);
        if ("0".equals(key)) {
            changes.add(471, String.valueOf(collections.size()));
            for (Collection c : collections.values()) {
                changes.add(463).add(456, c.id).add(457, "0").add(455, c.name).add(458, String.valueOf(c.type));
            }
        } else {
            changes.add(471, "0");
        }
        return response;
    }

    private synchronized Wbxml sync(Wbxml request) {
        Wbxml response = new Wbxml(5);
        Wbxml outCollections = response.add(28);
        for (Wbxml in : request.child(28).children) {
            Collection c = collections.get(in.value(18));
            Wbxml out = outCollections.add(15);
            if (in.value(16) != null) {
                out.add(16, in.value(16));
            }
            String key = in.value(11);
            if (c == null) {
                out.add(11, key).add(18, in.value(18)).add(14, "8");
                continue;
            }
            // A sync key is one more than the last change the client has; "1" means none yet.
            if ("0".equals(key)) {
                c.lastKey = 0;
                out.add(11, "1").add(18, c.id).add(14, "1");
                continue;
            }
            int since;
            try {
                since = Integer.parseInt(key) - 1;
            } catch (NumberFormatException e) {
                since = Integer.MAX_VALUE;
            }
            if (since < 0 || since > seq) {
                out.add(11, "0").add(18, c.id).add(14, "3");
                continue;
            }
            Wbxml responses = new Wbxml(6);
            Wbxml options = in.child(23);
            Wbxml commands = in.child(22);
            int before = seq;
            if (commands != null) {
                applyCommands(c, commands, responses, in.child(30) != null, options);
            }
            int window = in.value(21) == null ? 100 : Integer.parseInt(in.value(21));
            List<Item> changed = new ArrayList<Item>();
            for (Item item : c.items.values()) {
                if (item.modified > since && !(item.fromClient && item.modified > before) && !(item.deleted && item.created > since)) {
                    changed.add(item);
                }
            }
            changed.sort((a, b) -> a.modified - b.modified);
            boolean more = changed.size() > window;
            if (more) {
                changed = changed.subList(0, window);
            }
            int newKey = more ? changed.get(window - 1).modified : seq;
            c.lastKey = newKey;
            out.add(11, String.valueOf(newKey + 1)).add(18, c.id).add(14, "1");
            if (more) {
                out.add(20);
            }
            if (!changed.isEmpty()) {
                Wbxml cmds = out.add(22);
                for (Item item : changed) {
                    if (item.deleted) {
                        cmds.add(9).add(13, item.id);
                    } else {
                        Wbxml add = cmds.add(item.created > since ? 7 : 8);
                        add.add(13, item.id);
                        add.add(forClient(item.data, options));
                    }
                }
            }
            if (!responses.children.isEmpty()) {
                out.add(responses);
            }
        }
        notifyAll();
        return response;
    }

    private void applyCommands(Collection c, Wbxml commands, Wbxml responses, boolean deletesAsMoves, Wbxml options) {
        for (Wbxml cmd : commands.children) {
            Item item = cmd.value(13) == null ? null : c.items.get(cmd.value(13));
            if (cmd.tag == 7) {
                Item added = newItem(c, cmd.child(29));
                added.fromClient = true;
                responses.add(7).add(12, cmd.value(12)).add(13, added.id).add(14, "1");
            } else if (item == null || item.deleted) {
                responses.add(cmd.tag).add(13, cmd.value(13)).add(14, "8");
            } else if (cmd.tag == 8) {
                Wbxml data = cmd.child(29);
                if (c.dataClass().equals("Email")) {
                    for (Wbxml field : data.children) {
                        item.data.children.removeIf(old -> old.tag == field.tag);
                        item.data.children.add(field.copy());
                    }
                } else {
                    item.data = data.copy();
                }
                touch(item, true);
            } else if (cmd.tag == 9) {
                Collection trash = byType(4);
                if (deletesAsMoves && c.dataClass().equals("Email") && trash != null && trash != c) {
                    newItem(trash, item.data);
                }
                item.deleted = true;
                touch(item, true);
            } else if (cmd.tag == 10) {
                Wbxml fetch = responses.add(10).add(13, item.id).add(14, "1");
                fetch.add(forClient(item.data, options));
            }
        }
    }

    private Item newItem(Collection c, Wbxml data) {
        Item item = new Item(c.id + ":" + nextItem++);
        item.data = data.copy();
        item.created = ++seq;
        item.modified = item.created;
        c.items.put(item.id, item);
        return item;
    }

    private void touch(Item item, boolean fromClient) {
        item.modified = ++seq;
        item.fromClient = fromClient;
    }

    private Collection byType(int type) {
        for (Collection c : collections.values()) {
            if (c.type == type) {
                return c;
            }
        }
        return null;
    }

    /**
     * The item as the client asked for it: a mail body comes as MIME (type 4) or, for any other
     * type, as the text after the MIME headers.
     */
    private static Wbxml forClient(Wbxml data, Wbxml options) {
        Wbxml copy = data.copy();
        Wbxml body = copy.child(1098);
        String mime = body == null ? null : body.value(1099);
        if (mime == null || copy.child(148) == null) {
            return copy;
        }
        String type = "1";
        Wbxml pref = options == null ? null : options.child(1093);
        if (pref != null && pref.value(1094) != null) {
            type = pref.value(1094);
        } else if (options != null && "2".equals(options.value(34))) {
            type = "4";
        }
        String text = mime;
        if (!type.equals("4")) {
            int split = mime.indexOf("\r\n\r\n");
            text = split < 0 ? mime : mime.substring(split + 4);
        }
        body.children.clear();
        body.add(1094, type).add(1100, String.valueOf(text.length())).add(1099, text);
        return copy;
    }

    private synchronized Wbxml itemOperations(Wbxml request) {
        Wbxml response = new Wbxml(1285).add(1293, "1");
        Wbxml result = response.add(1294);
        for (Wbxml fetch : request.children) {
            if (fetch.tag != 1286) {
                continue;
            }
            Collection c = collections.get(fetch.value(18));
            Item item = c == null ? null : c.items.get(fetch.value(13));
            Wbxml out = result.add(1286);
            if (item == null || item.deleted) {
                out.add(1293, "6").add(13, fetch.value(13));
                continue;
            }
            out.add(1293, "1").add(18, c.id).add(13, item.id).add(16, c.dataClass());
            Wbxml props = forClient(item.data, fetch.child(1288));
            Wbxml properties = out.add(1291);
            properties.children.addAll(props.children);
        }
        return response;
    }

    /** Multipart form: the WBXML goes first, and each body's data becomes a part of its own. */
    private static byte[] multipart(Wbxml response) throws IOException {
        List<byte[]> parts = new ArrayList<byte[]>();
        parts.add(null);
        Wbxml result = response.child(1294);
        for (Wbxml fetch : result.children) {
            Wbxml props = fetch.child(1291);
            Wbxml body = props == null ? null : props.child(1098);
            if (body != null && body.child(1099) != null) {
                parts.add(body.value(1099).getBytes(StandardCharsets.UTF_8));
                body.children.remove(body.child(1099));
                body.add(1297, String.valueOf(parts.size() - 1));
            }
        }
        parts.set(0, response.toBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLe(out, parts.size());
        int offset = 4 + 8 * parts.size();
        for (byte[] part : parts) {
            writeLe(out, offset);
            writeLe(out, part.length);
            offset += part.length;
        }
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    private synchronized Wbxml moveItems(Wbxml request) {
        Wbxml response = new Wbxml(325);
        for (Wbxml move : request.children) {
            Wbxml out = response.add(330).add(327, move.value(327));
            Collection src = collections.get(move.value(328));
            Collection dst = collections.get(move.value(329));
            Item item = src == null ? null : src.items.get(move.value(327));
            if (item == null || item.deleted) {
                out.add(331, "1");
            } else if (dst == null || !dst.dataClass().equals(src.dataClass())) {
                out.add(331, "2");
            } else if (dst == src) {
                out.add(331, "4");
            } else {
                Item moved = newItem(dst, item.data);
                item.deleted = true;
                touch(item, true);
                moved.fromClient = true;
                out.add(331, "3").add(332, moved.id);
            }
        }
        notifyAll();
        return response;
    }

    /**
     * Files the message in Sent Items as the client sent it, and in the Inbox as well when it is
     * addressed to this mailbox's user.
     */
    private synchronized Wbxml sendMail(Wbxml request, byte[] body) {
        String mime;
        if (request != null) {
            Wbxml mimeNode = request.child(1360);
            mime = mimeNode == null ? "" : mimeNode.value();
        } else {
            mime = new String(body, StandardCharsets.UTF_8);
        }
        if (!headers(mime).containsKey("message-id")) {
            // a message the client sent without an id gets one, as a mail server gives it
            mime = "Message-ID: <" + java.util.UUID.randomUUID() + "@127.0.0.1>\r\n" + mime;
        }
        Map<String, String> headers = headers(mime);
        Wbxml data = new Wbxml(29);
        data.add(150, headers.getOrDefault("to", ""))
                .add(151, headers.getOrDefault("cc", ""))
                .add(152, headers.getOrDefault("from", user))
                .add(148, headers.getOrDefault("subject", ""))
                .add(143, isoNow())
                .add(147, "IPM.Note")
                .add(149, "1");
        data.add(1098).add(1094, "4").add(1099, mime);
        newItem(byType(5), data);
        String recipients = (headers.getOrDefault("to", "") + "," + headers.getOrDefault("cc", "")).toLowerCase(Locale.ROOT);
        if (recipients.contains(user.toLowerCase(Locale.ROOT))) {
            Wbxml inbox = data.copy();
            inbox.children.removeIf(f -> f.tag == 149);
            inbox.add(149, "0");
            newItem(byType(2), inbox);
        }
        notifyAll();
        return null;
    }

    private static Map<String, String> headers(String mime) {
        Map<String, String> headers = new HashMap<String, String>();
        int end = mime.indexOf("\r\n\r\n");
        String head = (end < 0 ? mime : mime.substring(0, end)).replaceAll("\r\n[ \t]+", " ");
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String isoNow() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    /** Address list search over the contacts kept here, or a text search over a mail folder. */
    private synchronized Wbxml search(Wbxml request) {
        Wbxml store = request.child(967);
        String name = store.value(968);
        Wbxml query = store.child(969);
        String text = query.value() != null ? query.value() : query.child(979) != null ? query.child(979).value(981) : null;
        String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        Wbxml response = new Wbxml(965).add(972, "1");
        Wbxml outStore = response.add(973).add(967).add(972, "1");
        int total = 0;
        // The address-list search looks only at the Contacts folders of this one mailbox, while
        // Exchange searches the organization's Global Address List.
        if ("GAL".equalsIgnoreCase(name)) {
            for (Collection c : collections.values()) {
                if (!c.dataClass().equals("Contacts")) {
                    continue;
                }
                for (Item item : c.items.values()) {
                    String first = item.data.value(95), last = item.data.value(105), email = item.data.value(91);
                    String all = (first + " " + last + " " + email + " " + item.data.value(94)).toLowerCase(Locale.ROOT);
                    if (item.deleted || !all.contains(needle)) {
                        continue;
                    }
                    total++;
                    Wbxml props = outStore.add(974).add(975);
                    String display = item.data.value(94) != null ? item.data.value(94)
                            : ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
                    props.add(1029, display);
                    if (first != null) props.add(1035, first);
                    if (last != null) props.add(1036, last);
                    if (email != null) props.add(1039, email);
                }
            }
        } else {
            Wbxml and = query.child(979);
            Collection only = and == null || and.value(18) == null ? null : collections.get(and.value(18));
            for (Collection c : collections.values()) {
                if (!c.dataClass().equals("Email") || (only != null && c != only)) {
                    continue;
                }
                for (Item item : c.items.values()) {
                    Wbxml body = item.data.child(1098);
                    String all = (item.data.value(148) + " " + item.data.value(152) + " "
                            + (body == null ? "" : body.value(1099))).toLowerCase(Locale.ROOT);
                    if (item.deleted || !all.contains(needle)) {
                        continue;
                    }
                    total++;
                    Wbxml result = outStore.add(974).add(16, "Email").add(984, item.id).add(18, c.id);
                    result.add(975).children.addAll(forClient(item.data, null).children);
                }
            }
        }
        outStore.add(971, total == 0 ? "0-0" : "0-" + (total - 1)).add(976, String.valueOf(total));
        return response;
    }

    /**
     * Accepting (1) or tentatively accepting (2) a meeting request puts the meeting into the
     * calendar; any answer takes the request out of its folder.
     */
    private synchronized Wbxml meetingResponse(Wbxml request) {
        Wbxml response = new Wbxml(519);
        for (Wbxml req : request.children) {
            Wbxml result = response.add(522).add(520, req.value(520));
            Collection c = collections.get(req.value(518));
            Item item = c == null ? null : c.items.get(req.value(520));
            Wbxml meeting = item == null ? null : item.data.child(162);
            if (meeting == null || item.deleted) {
                result.add(523, "2");
                continue;
            }
            result.add(523, "1");
            String answer = req.value(524);
            if ("1".equals(answer) || "2".equals(answer)) {
                Wbxml event = new Wbxml(29);
                event.add(294, item.data.value(148));
                copy(meeting, 177, event, 295);
                copy(meeting, 158, event, 274);
                copy(meeting, 161, event, 279);
                copy(meeting, 180, event, 296);
                event.add(269, "2".equals(answer) ? "1" : "2");
                result.add(517, newItem(byType(8), event).id);
            }
            item.deleted = true;
            touch(item, false);
        }
        notifyAll();
        return response;
    }

    private static void copy(Wbxml from, int fromTag, Wbxml to, int toTag) {
        String value = from.value(fromTag);
        if (value != null) {
            to.add(toTag, value);
        }
    }

    /** Waits until a listed folder has changes the client has not synced, or the heartbeat ends. */
    private synchronized Wbxml ping(Wbxml request) throws InterruptedException {
        int heartbeat = request == null || request.value(840) == null ? maxPingSeconds : Integer.parseInt(request.value(840));
        // A heartbeat above maxPingSeconds is silently cut down to that limit. Exchange instead
        // refuses an interval outside its range with Ping status 5 and states the allowed limit.
        long until = System.currentTimeMillis() + 1000L * Math.min(heartbeat, maxPingSeconds);
        List<String> ids = new ArrayList<String>();
        if (request != null && request.child(841) != null) {
            for (Wbxml folder : request.child(841).children) {
                ids.add(folder.value(843));
            }
        }
        Wbxml response = new Wbxml(837);
        while (true) {
            List<String> changed = new ArrayList<String>();
            for (String id : ids) {
                Collection c = collections.get(id);
                if (c != null && c.lastKey >= 0 && hasChanges(c, c.lastKey)) {
                    changed.add(id);
                }
            }
            long left = until - System.currentTimeMillis();
            if (!changed.isEmpty()) {
                Wbxml folders = response.add(839, "2").add(841);
                for (String id : changed) {
                    folders.add(842, id);
                }
                return response;
            }
            if (left <= 0) {
                return response.add(839, "1");
            }
            wait(left);
        }
    }

    private static boolean hasChanges(Collection c, int since) {
        for (Item item : c.items.values()) {
            if (item.modified > since && !item.fromClient) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts an event into the Calendar as if another client had made it (for tests and
     * demonstrations); an organizer other than this mailbox's user makes it a meeting received.
     */
    public synchronized String addEvent(String subject, long start, long end, int reminder, String organizer) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        Wbxml data = new Wbxml(29);
        data.add(294, subject).add(295, f.format(new java.util.Date(start))).add(274, f.format(new java.util.Date(end)))
                .add(273, f.format(new java.util.Date(start))).add(262, "0").add(269, "2").add(293, "0");
        if (reminder > 0) {
            data.add(292, String.valueOf(reminder));
        }
        if (organizer != null) {
            data.add(281, organizer).add(282, organizer).add(280, "3").add(296, "uid-" + nextItem);
            data.add(263).add(264).add(265, user).add(266, user).add(298, "1");
        }
        String id = newItem(byType(8), data).id;
        notifyAll();
        return id;
    }

    /**
     * The text under the tag path (code page << 6 | token, one tag a level) in the live item of the
     * named folder whose subject (calendar, mail or task) is given, or null: for tests.
     */
    public synchronized String value(String folder, String subject, int... path) {
        for (Collection c : collections.values()) {
            for (Item item : c.items.values()) {
                String itemSubject = item.data.value(294) != null ? item.data.value(294)
                        : item.data.value(148) != null ? item.data.value(148) : item.data.value(608);
                if (!c.name.equals(folder) || item.deleted || !subject.equals(itemSubject)) {
                    continue;
                }
                Wbxml node = item.data;
                for (int i = 0; node != null && i < path.length; i++) {
                    node = node.child(path[i]);
                }
                return node == null ? null : node.value();
            }
        }
        return null;
    }

    /** The subjects of the messages in the named folder, with " read" and " flagged" as set (for tests). */
    public synchronized List<String> messages(String folderName) {
        List<String> result = new ArrayList<String>();
        for (Collection c : collections.values()) {
            for (Item item : c.items.values()) {
                Wbxml flag = item.data.child(186);
                if (c.name.equals(folderName) && !item.deleted) {
                    result.add(item.data.value(148) + ("1".equals(item.data.value(149)) ? " read" : "")
                            + (flag != null && "2".equals(flag.value(187)) ? " flagged" : ""));
                }
            }
        }
        return result;
    }

    /** Puts a message into the Inbox as if it had been delivered (for tests and demonstrations). */
    public synchronized String deliver(String mime) {
        Map<String, String> headers = headers(mime);
        Wbxml data = new Wbxml(29);
        data.add(150, headers.getOrDefault("to", user))
                .add(152, headers.getOrDefault("from", ""))
                .add(148, headers.getOrDefault("subject", ""))
                .add(143, isoNow())
                .add(147, "IPM.Note")
                .add(149, "0");
        data.add(1098).add(1094, "4").add(1099, mime);
        String id = newItem(byType(2), data).id;
        notifyAll();
        return id;
    }

    // ---- contacts, tasks and notes: seeding and reading, for tests and demonstrations ----

    /**
     * Puts an item into the folder of that type (7 tasks, 9 contacts, 10 notes) as if another
     * device had added it; the fields are (tag, text) pairs, a text under 1099 becomes the item's
     * plain-text body, and (tag, pairs) with an Object[] of such pairs a nested element, such as a
     * task's recurrence. Returns its server id.
     */
    public synchronized String put(int folderType, Object... fields) {
        Wbxml data = new Wbxml(29);
        for (int i = 0; i < fields.length; i += 2) {
            int tag = (Integer) fields[i];
            if (tag == 1099) {
                data.add(1098).add(1094, "1").add(1099, (String) fields[i + 1]);
            } else if (fields[i + 1] instanceof Object[]) {
                Object[] inner = (Object[]) fields[i + 1];
                Wbxml node = data.add(tag);
                for (int j = 0; j < inner.length; j += 2) {
                    node.add((Integer) inner[j], (String) inner[j + 1]);
                }
            } else {
                data.add(tag, (String) fields[i + 1]);
            }
        }
        String id = newItem(byType(folderType), data).id;
        notifyAll();
        return id;
    }

    /** The sync key the folder of that type handed out last. */
    public synchronized String syncKey(int folderType) {
        return String.valueOf(byType(folderType).lastKey + 1);
    }

    /** The items the folder of that type holds now, each as its fields, tag to text; a body's data is under 1099. */
    public synchronized List<Map<Integer, String>> items(int folderType) {
        List<Map<Integer, String>> items = new ArrayList<Map<Integer, String>>();
        for (Item item : byType(folderType).items.values()) {
            if (item.deleted) {
                continue;
            }
            Map<Integer, String> fields = new HashMap<Integer, String>();
            for (Wbxml field : item.data.children) {
                String text = field.tag == 1098 ? field.value(1099) : field.value();
                if (text != null) {
                    fields.put(field.tag == 1098 ? 1099 : field.tag, text);
                }
            }
            items.add(fields);
        }
        return items;
    }
}
