/*
 * A stand-in for the store's server, which can't be had here: a small HTTP server on loopback that
 * keeps its state in memory and answers what the app's com.pribetro.Client, Pinger and upload code
 * send.
 *
 *   POST /soap           SOAP 1.1: the body's element is the method, its children the parameters
 *                        (login and password first); answers <return> elements or a Fault
 *   GET  /ping           PONG
 *   GET  /download/<id>  a file's bytes
 *   GET  /file/<id>/<n>  a public file's page: redirects to its download
 *   GET  /search?...     public files, in the XML that com.pribetro.SearchParser reads
 *   POST /upload/<key>   multipart upload into a file started with uploadStartFile
 *
 * Start: StandInServer.start(8778) in tests, or main() (port from args, default 8778).
 */
package com.lanvilor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class StandInServer {

    public static final int WRONG_PASSWORD = 14001;
    public static final int LOGIN_TAKEN = 14003;
    public static final int NOT_FOUND = 14004;
    public static final int BAD_REQUEST = 14005;
    public static final int NO_SPACE = 14006;

    /** One account of the store. */
    public static class Account {
        public final String login;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public long spaceLimit = 10L << 30;
        public long maxFileSize = 2L << 30;
        public boolean premium;
        public boolean trial;
        public long expirationDate;
        public boolean verified;
        public long rootId;
        public long lastLogin;
        public int verificationMails;

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    /** A folder or a file; a file keeps its bytes. */
    public static class Item {
        public final long id;
        public final String owner;
        public long parentId;
        public String name;
        public final boolean directory;
        public byte[] data = new byte[0];
        public long size;
        public boolean incomplete;
        public boolean isPublic;
        public int downloadCount;
        public final long date = System.currentTimeMillis();

        Item(long id, String owner, long parentId, String name, boolean directory) {
            this.id = id;
            this.owner = owner;
            this.parentId = parentId;
            this.name = name;
            this.directory = directory;
        }
    }

    private static class Share {
        final long id;
        final long dirId;
        final String inviter;
        final String invitedEmail;
        final long time = System.currentTimeMillis();

        Share(long id, long dirId, String inviter, String invitedEmail) {
            this.id = id;
            this.dirId = dirId;
            this.inviter = inviter;
            this.invitedEmail = invitedEmail;
        }
    }

    private static class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<Long, Item> mItems = new LinkedHashMap<Long, Item>();
    private final List<Share> mShares = new ArrayList<Share>();
    private final Map<String, Long> mUploadSessions = new HashMap<String, Long>();
    private long mNextId = 1000;
    private HttpServer mHttp;
    /** Held by a test, it stops each upload at its start (uploadStartFile) while other calls go on. */
    public final Object uploadStart = new Object();

    public static StandInServer start(int port) throws IOException {
        final StandInServer server = new StandInServer();
        server.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mHttp.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        // each exchange on a thread of its own: a client that connects and stays silent (the app's
        // REST calls go out as https to this port) must not hold up the others
        server.mHttp.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.mHttp.start();
        return server;
    }

    public void stop() {
        mHttp.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8778;
        StandInServer server = start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
        RestStandIn rest = RestStandIn.start(port + 1, server);
        System.out.println("REST stand-in on " + rest.getRestRootUrl()
                + " (the app's rest_api_url setting, TestingSettings, points at it)");
    }

    // ---------------------------------------------------------------- seeding and checks

    public synchronized Account addAccount(String login, String password) {
        Account account = new Account(login, password);
        account.verified = true;
        account.rootId = newItem(login, -1, "", true).id;
        mAccounts.put(login, account);
        return account;
    }

    public synchronized Account getAccount(String login) {
        return mAccounts.get(login);
    }

    public synchronized boolean checkLogin(String login, String password) {
        Account account = mAccounts.get(login);
        return account != null && account.password.equals(password);
    }

    public synchronized long addFolder(String login, long parentId, String name) {
        return newItem(login, parentId, name, true).id;
    }

    public synchronized long addFile(String login, long parentId, String name, byte[] bytes) {
        Item file = newItem(login, parentId, name, false);
        file.data = bytes;
        file.size = bytes.length;
        return file.id;
    }

    /** A file in the owner's root that public search finds. */
    public synchronized long addPublicFile(String login, String name, byte[] bytes) {
        long id = addFile(login, mAccounts.get(login).rootId, name, bytes);
        mItems.get(id).isPublic = true;
        return id;
    }

    /** Shares a folder with the account of the invited e-mail (accepted). */
    public synchronized void share(String login, long dirId, String invitedEmail) {
        mShares.add(new Share(mNextId++, dirId, login, invitedEmail));
    }

    public synchronized Item getItem(long id) {
        return mItems.get(id);
    }

    public synchronized List<Item> getChildren(long dirId) {
        List<Item> children = new ArrayList<Item>();
        for (Item item : mItems.values()) {
            if (item.parentId == dirId) {
                children.add(item);
            }
        }
        return children;
    }

    private Item newItem(String owner, long parentId, String name, boolean directory) {
        Item item = new Item(mNextId++, owner, parentId, name, directory);
        mItems.put(item.id, item);
        return item;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body = readAll(exchange.getRequestBody());
        if (DownloadHead.handle(this, exchange, path)) {
            return;
        }
        if (path.equals("/soap")) {
            if (new String(body, StandardCharsets.UTF_8).contains("uploadStartFile")) {
                synchronized (uploadStart) { // waits while a test holds uploads
                }
            }
            String answer;
            int status = 200;
            synchronized (this) {
                try {
                    answer = soap(new String(body, StandardCharsets.UTF_8), base);
                } catch (Fault f) {
                    status = 500;
                    answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(f.getMessage())
                            + "</faultstring><detail><code>" + f.code + "</code></detail></soap:Fault>";
                }
            }
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                    + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer
                    + "</soap:Body></soap:Envelope>";
            reply(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ping")) {
            reply(exchange, 200, "text/plain", "PONG".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/download/")) {
            Item item;
            synchronized (this) {
                item = mItems.get(parseId(path.substring("/download/".length())));
                if (item != null && !item.directory) {
                    item.downloadCount++;
                }
            }
            if (item == null || item.directory) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + item.name + "\"");
                reply(exchange, 200, "application/octet-stream", item.data);
            }
        } else if (path.startsWith("/file/")) {
            exchange.getResponseHeaders().set("Location", base + "/download/" + parseId(path.split("/")[2]));
            reply(exchange, 302, "text/plain", new byte[0]);
        } else if (path.equals("/search")) {
            String xml;
            synchronized (this) {
                xml = search(query(exchange.getRequestURI().getRawQuery()), base);
            }
            reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/upload/")) {
            int status;
            synchronized (this) {
                status = upload(path.substring("/upload/".length()),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
            reply(exchange, status, "text/plain", new byte[0]);
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- SOAP

    private String soap(String envelope, String base) throws Exception {
        // the body's first element is the method, its children are the parameters
        XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(new StringReader(envelope));
        String method = null;
        Map<String, String> p = new HashMap<String, String>();
        int depth = 0;
        String param = null;
        StringBuilder text = new StringBuilder();
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                if (depth == 3) {
                    method = reader.getLocalName();
                } else if (depth == 4) {
                    param = reader.getLocalName();
                    text.setLength(0);
                }
            } else if (event == XMLStreamConstants.CHARACTERS && depth == 4) {
                text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (depth == 4) {
                    p.put(param, text.toString());
                }
                depth--;
            }
        }
        if (method == null) {
            throw new Fault(BAD_REQUEST, "No method");
        }

        StringBuilder out = new StringBuilder();
        if (method.equals("signup") || method.equals("signupWithName")) {
            String login = p.get("login");
            if (login == null || login.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                throw new Fault(BAD_REQUEST, "Login and password are required");
            }
            if (mAccounts.containsKey(login)) {
                throw new Fault(LOGIN_TAKEN, "The login " + login + " is already taken");
            }
            Account account = addAccount(login, p.get("password"));
            account.verified = false;
            if (p.containsKey("firstName")) {
                account.firstName = p.get("firstName");
                account.lastName = p.get("lastName");
            }
        } else {
            Account account = mAccounts.get(p.get("login"));
            if (account == null || !account.password.equals(p.get("password"))) {
                throw new Fault(WRONG_PASSWORD, "Wrong login or password");
            }
            method(method, account, p, base, out);
        }
        return "<m:" + method + "Response xmlns:m=\"urn:lanvilor:soap\">" + out + "</m:" + method + "Response>";
    }

    private void method(String method, Account account, Map<String, String> p, String base, StringBuilder out)
            throws Fault {
        if (method.equals("login")) {
            account.lastLogin = System.currentTimeMillis();
        } else if (method.equals("getRoot")) {
            item(out, mItems.get(account.rootId), base);
        } else if (method.equals("getAccountInfo")) {
            out.append("<return>");
            prop(out, "accountPremium", account.premium);
            prop(out, "accountType", account.premium ? 1 : 0);
            prop(out, "activeUser", true);
            prop(out, "banUser", false);
            prop(out, "email", account.login);
            if (account.expirationDate != 0) {
                prop(out, "expirationDate", date(account.expirationDate));
            }
            prop(out, "freeSpace", freeSpace(account));
            if (account.lastLogin != 0) {
                prop(out, "lastLogin", date(account.lastLogin));
            }
            prop(out, "lockUser", false);
            prop(out, "maxFileSize", account.maxFileSize);
            prop(out, "spaceLimit", account.spaceLimit);
            prop(out, "syncUser", false);
            prop(out, "trial", account.trial);
            prop(out, "verified", account.verified);
            out.append("</return>");
        } else if (method.equals("applyPlanByIMEI")) {
            throw new Fault(NOT_FOUND, "No plan is offered for this device");
        } else if (method.equals("getMaxFileSize")) {
            ret(out, account.maxFileSize);
        } else if (method.equals("getFreeSpace")) {
            ret(out, freeSpace(account));
        } else if (method.equals("getItems")) {
            Item dir = readable(account, num(p, "dirId"), true);
            for (Item child : getChildren(dir.id)) {
                item(out, child, base);
            }
        } else if (method.equals("getItemInfo")) {
            item(out, readable(account, num(p, "itemId"), Boolean.parseBoolean(p.get("directory"))), base);
        } else if (method.equals("getAllFolders")) {
            folders(out, mItems.get(account.rootId), base);
        } else if (method.equals("createNewFolder")) {
            Item parent = readable(account, num(p, "parentId"), true);
            String name = p.get("name");
            if (name == null || name.trim().isEmpty()) {
                throw new Fault(BAD_REQUEST, "The folder needs a name");
            }
            if (named(parent.id, name) != null) {
                throw new Fault(BAD_REQUEST, "An item named " + name + " already exists");
            }
            ret(out, newItem(parent.owner, parent.id, name, true).id);
        } else if (method.equals("addToMyAccount")) {
            Item dir = readable(account, num(p, "dirId"), true);
            String link = p.get("fileLink");
            Item source = null;
            int at = link == null ? -1 : link.indexOf("/file/");
            if (at >= 0) {
                source = mItems.get(parseId(link.substring(at + 6).split("/")[0]));
            }
            if (source == null || !source.isPublic) {
                throw new Fault(NOT_FOUND, "The file was not found");
            }
            if (source.size > freeSpace(account)) {
                throw new Fault(NO_SPACE, "There is not enough free space in your account");
            }
            Item copy = newItem(dir.owner, dir.id, freeName(dir.id, source.name), false);
            copy.data = source.data;
            copy.size = source.size;
            ret(out, copy.id);
        } else if (method.equals("getSharedDirsByInvitedEmail")) {
            for (Share share : mShares) {
                Item dir = mItems.get(share.dirId);
                if (dir != null && share.invitedEmail.equalsIgnoreCase(p.get("email"))) {
                    out.append("<return>");
                    prop(out, "id", share.id);
                    prop(out, "entityId", share.dirId);
                    prop(out, "entityType", 1);
                    prop(out, "name", dir.name);
                    prop(out, "status", "ACCEPTED");
                    prop(out, "active", true);
                    prop(out, "inviterEmail", share.inviter);
                    prop(out, "invitedEmail", share.invitedEmail);
                    prop(out, "inviteTime", date(share.time));
                    out.append("</return>");
                }
            }
        } else if (method.equals("getPreviewLink")) {
            ret(out, base + "/download/" + readable(account, num(p, "fileId"), false).id);
        } else if (method.equals("searchFileByDirId")) {
            Item dir = readable(account, num(p, "dirId"), true);
            Item file = named(dir.id, p.get("name"));
            if (file == null || file.directory) {
                throw new Fault(NOT_FOUND, "The file " + p.get("name") + " was not found");
            }
            item(out, file, base);
        } else if (method.equals("createUploadSessionKey")) {
            Item dir = readable(account, num(p, "dirId"), true);
            String key = UUID.randomUUID().toString();
            mUploadSessions.put(key, dir.id);
            ret(out, key);
        } else if (method.equals("getNewFileDataCenter")) {
            ret(out, 1); // the stand-in is the only data center
        } else if (method.equals("getUploadFormUrl")) {
            if (!mUploadSessions.containsKey(p.get("sessionKey"))) {
                throw new Fault(NOT_FOUND, "Unknown upload session");
            }
            ret(out, base + "/upload/" + p.get("sessionKey"));
        } else if (method.equals("uploadStartFile")) {
            Item dir = readable(account, num(p, "dirId"), true);
            long size = num(p, "size");
            if (size > account.maxFileSize) {
                throw new Fault(BAD_REQUEST, "The file is larger than your plan allows");
            }
            if (size > freeSpace(account)) {
                throw new Fault(NO_SPACE, "There is not enough free space in your account");
            }
            Item file = newItem(dir.owner, dir.id, freeName(dir.id, p.get("name")), false);
            file.size = size;
            file.incomplete = true;
            ret(out, file.id);
        } else if (method.equals("uploadStartedFileExists")) {
            Item file = mItems.get(num(p, "fileId"));
            ret(out, file != null && file.incomplete && file.owner.equals(account.login));
        } else if (method.equals("renameItem")) {
            Item item = readable(account, num(p, "itemId"), Boolean.parseBoolean(p.get("directory")));
            String name = p.get("name");
            if (name == null || name.trim().isEmpty() || item.id == account.rootId) {
                throw new Fault(BAD_REQUEST, "The item can't take that name");
            }
            if (named(item.parentId, name) != null) {
                throw new Fault(BAD_REQUEST, "An item named " + name + " already exists");
            }
            item.name = name;
        } else if (method.equals("deleteItem")) {
            Item item = readable(account, num(p, "itemId"), Boolean.parseBoolean(p.get("directory")));
            if (item.id == account.rootId) {
                throw new Fault(BAD_REQUEST, "The root folder can't be deleted");
            }
            remove(item);
        } else if (method.equals("pasteItem")) {
            Item item = readable(account, num(p, "itemId"), Boolean.parseBoolean(p.get("directory")));
            Item dest = readable(account, num(p, "destDirId"), true);
            for (Item at = dest; at != null; at = mItems.get(at.parentId)) {
                if (at.id == item.id) {
                    throw new Fault(BAD_REQUEST, "A folder can't go into itself");
                }
            }
            if (Boolean.parseBoolean(p.get("makeCopy"))) {
                copy(item, dest);
            } else {
                item.name = freeName(dest.id, item.name); // before it moves, so it does not clash with itself
                item.parentId = dest.id;
            }
        } else if (method.equals("uninviteDirectory")) {
            long dirId = num(p, "dirId");
            for (java.util.Iterator<Share> it = mShares.iterator(); it.hasNext(); ) {
                Share share = it.next();
                if (share.dirId == dirId && share.invitedEmail.equalsIgnoreCase(account.login)) {
                    it.remove();
                }
            }
        } else if (method.equals("changePassword")) {
            String password = p.get("newPassword");
            if (password == null || password.isEmpty()) {
                throw new Fault(BAD_REQUEST, "The new password is empty");
            }
            account.password = password;
        } else if (method.equals("verifyEmail")) {
            account.verificationMails++;
        } else {
            throw new Fault(BAD_REQUEST, "Unknown method " + method);
        }
    }

    private long freeSpace(Account account) {
        long used = 0;
        for (Item item : mItems.values()) {
            if (item.owner.equals(account.login) && !item.directory) {
                used += item.size;
            }
        }
        return account.spaceLimit - used;
    }

    /** The item, when the account owns it or it lies in a folder shared with the account. */
    private Item readable(Account account, long id, boolean directory) throws Fault {
        Item item = mItems.get(id);
        if (item == null || item.directory != directory) {
            throw new Fault(NOT_FOUND, (directory ? "The folder" : "The file") + " was not found");
        }
        for (Item at = item; at != null; at = mItems.get(at.parentId)) {
            if (at.owner.equals(account.login)) {
                return item;
            }
            for (Share share : mShares) {
                if (share.dirId == at.id && share.invitedEmail.equalsIgnoreCase(account.login)) {
                    return item;
                }
            }
        }
        throw new Fault(NOT_FOUND, (directory ? "The folder" : "The file") + " was not found");
    }

    private void remove(Item item) {
        for (Item child : getChildren(item.id)) {
            remove(child);
        }
        mItems.remove(item.id);
    }

    private void copy(Item item, Item dest) {
        Item copy = newItem(dest.owner, dest.id, freeName(dest.id, item.name), item.directory);
        copy.data = item.data;
        copy.size = item.size;
        for (Item child : getChildren(item.id)) {
            copy(child, copy);
        }
    }

    private Item named(long dirId, String name) {
        for (Item child : getChildren(dirId)) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The name, or "name (n).ext" when the folder already holds it. */
    private String freeName(long dirId, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; named(dirId, candidate) != null; n++) {
            candidate = stem + " (" + n + ")" + ext;
        }
        return candidate;
    }

    private void folders(StringBuilder out, Item dir, String base) {
        item(out, dir, base);
        for (Item child : getChildren(dir.id)) {
            if (child.directory) {
                folders(out, child, base);
            }
        }
    }

    private void item(StringBuilder out, Item item, String base) {
        out.append("<return>");
        prop(out, "id", item.id);
        prop(out, "parentId", item.parentId);
        prop(out, "name", item.name);
        prop(out, "directory", item.directory);
        prop(out, "date", date(item.date));
        boolean shared = false;
        for (Share share : mShares) {
            shared |= share.dirId == item.id;
        }
        prop(out, "shared", shared);
        prop(out, "removed", false);
        if (item.directory) {
            int files = 0;
            for (Item child : getChildren(item.id)) {
                files += child.directory ? 0 : 1;
            }
            prop(out, "size", files);
            prop(out, "empty", getChildren(item.id).isEmpty());
        } else {
            prop(out, "size", item.size);
            prop(out, "incomplete", item.incomplete);
            prop(out, "downloadLink", base + "/download/" + item.id);
            prop(out, "downloadCount", item.downloadCount);
            prop(out, "md5", md5(item.data));
            prop(out, "smallImageLink", isImage(item.name) ? base + "/download/" + item.id : "");
        }
        out.append("</return>");
    }

    private static void ret(StringBuilder out, Object value) {
        out.append("<return>").append(esc(String.valueOf(value))).append("</return>");
    }

    private static void prop(StringBuilder out, String name, Object value) {
        out.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static long num(Map<String, String> p, String name) throws Fault {
        try {
            return Long.parseLong(p.get(name).trim());
        } catch (RuntimeException e) {
            throw new Fault(BAD_REQUEST, "Bad parameter " + name);
        }
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(time));
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- search

    private static final int PAGE_SIZE = 10;

    /** The extensions of each search category (the category ids the search form sends). */
    private static final Map<String, List<String>> CATEGORIES = new HashMap<String, List<String>>();

    static {
        CATEGORIES.put("android", Arrays.asList("apk"));
        CATEGORIES.put("audio", Arrays.asList("mp3", "wav", "ogg", "m4a", "flac", "aac", "wma"));
        CATEGORIES.put("video", Arrays.asList("mp4", "avi", "3gp", "mkv", "mov", "wmv", "flv"));
        CATEGORIES.put("graphic", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"));
        CATEGORIES.put("compressed", Arrays.asList("zip", "rar", "7z", "gz", "tar"));
        CATEGORIES.put("text_office", Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "rtf", "odt"));
        CATEGORIES.put("program", Arrays.asList("exe", "msi", "jar"));
        CATEGORIES.put("web", Arrays.asList("html", "htm", "css", "js"));
    }

    /**
     * query: words in the name; category and extension; sizeCriteria atleast/atmost sizeValue MB;
     * sortType 1 name, 2 size, else upload time; sortOrder 1 descending; start: the first file.
     */
    private String search(Map<String, String> q, String base) {
        String words = q.getOrDefault("query", "").toLowerCase();
        String extension = q.getOrDefault("extension", "").toLowerCase();
        List<String> category = CATEGORIES.get(q.getOrDefault("category", ""));
        long sizeLimit = parseId(q.getOrDefault("sizeValue", "")) << 20;
        boolean atMost = "atmost".equals(q.get("sizeCriteria"));
        List<Item> found = new ArrayList<Item>();
        for (Item item : mItems.values()) {
            String name = item.name.toLowerCase();
            String ext = name.substring(name.lastIndexOf('.') + 1);
            if (item.isPublic && name.contains(words) && (extension.isEmpty() || ext.equals(extension))
                    && (category == null || category.contains(ext))
                    && (sizeLimit < 0 || (atMost ? item.size <= sizeLimit : item.size >= sizeLimit))) {
                found.add(item);
            }
        }
        Comparator<Item> order = "1".equals(q.get("sortType")) ? Comparator.comparing((Item i) -> i.name.toLowerCase())
                : "2".equals(q.get("sortType")) ? Comparator.comparingLong((Item i) -> i.size)
                : Comparator.comparingLong((Item i) -> i.id);
        found.sort("1".equals(q.get("sortOrder")) ? order.reversed() : order);
        int start = Math.max(0, (int) parseId(q.getOrDefault("start", "0")));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><search-result>");
        out.append("<files-approx-count>").append(found.size()).append("</files-approx-count>");
        out.append("<pages-total>").append((found.size() + PAGE_SIZE - 1) / PAGE_SIZE).append("</pages-total><files>");
        for (Item item : found.subList(Math.min(start, found.size()), Math.min(start + PAGE_SIZE, found.size()))) {
            String download = base + "/download/" + item.id;
            out.append("<file>");
            prop(out, "name", item.name);
            prop(out, "url", base + "/file/" + item.id + "/" + URLEncoder.encode(item.name, StandardCharsets.UTF_8).replace("+", "%20"));
            prop(out, "preview-url", isImage(item.name) ? download : "");
            prop(out, "direct-link", download);
            prop(out, "user", item.owner);
            prop(out, "size", item.size);
            prop(out, "virusScanResult", "clean");
            out.append("</file>");
        }
        return out.append("</files></search-result>").toString();
    }

    // ---------------------------------------------------------------- uploads

    /** Writes the multipart's file part into the started file from resumableFirstByte on. */
    private int upload(String key, String contentType, byte[] body) {
        Long dirId = mUploadSessions.get(key);
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (dirId == null || at < 0) {
            return 404;
        }
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] fileData = null;
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headersStart = pos + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            int n = headers.indexOf("name=\"");
            String name = n < 0 ? "" : headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (headers.contains("filename=")) {
                fileData = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        Item file = mItems.get(parseId(fields.getOrDefault("resumableFileId", "")));
        long first = parseId(fields.getOrDefault("resumableFirstByte", ""));
        if (file == null || !file.incomplete || file.parentId != dirId || fileData == null
                || first < 0 || first > file.data.length) {
            return 400;
        }
        byte[] data = Arrays.copyOf(file.data, (int) first + fileData.length);
        System.arraycopy(fileData, 0, data, (int) first, fileData.length);
        file.data = data;
        file.incomplete = data.length < file.size;
        return 200;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
