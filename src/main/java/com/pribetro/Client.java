/*
 * The app's client for the store's SOAP server. Each call posts a SOAP 1.1 envelope to the root URL
 * (the method is the body's element, its parameters are child elements, the account's login and
 * password go first) and reads the answer: each <return> element is a simple value or an object
 * whose child elements are handed to the model's setProperty as SoapPrimitive values. A SOAP fault
 * becomes a ServerException with the server's code and message, a server that can't be reached a
 * ConnectToastException, and an answer that can't be read a ClientException.
 */
package com.pribetro;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.ksoap2.serialization.SoapPrimitive;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A single shared instance; every API method goes through call, which builds each envelope from
 * the current fields, so a later getClient or changePassword applies to the next call.
 */
public class Client {

    /** The server's answer could not be had or read. */
    public static class ClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public ClientException(String message) {
            super(message);
        }

        public ClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The server can't be reached; callers show the connection toast and may retry. */
    public static class ConnectToastException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConnectToastException(Throwable cause) {
            // The message is taken from the cause, so the cause must not be null.
            super(cause.getMessage(), cause);
        }
    }

    /**
     * One page of public search results, with the totals that SearchParser read from the answer.
     */
    public static class SearchResult {
        public PublicRemoteFile[] items;
        public int totalPages;
        public int totalFiles;
    }

    private static final String NAMESPACE = "urn:lanvilor:soap";
    private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Set by the first account overload of getClient under the class lock and never reset to null
     * afterwards.
     */
    private static Client sClient;

    private Context mContext;
    private String mUrl;
    private String mLogin;
    private String mPassword;
    private String mAppId;

    private Client(Context context, String url, String login, String password, String appId) {
        // Keeps the application context when there is one, instead of the context it was given.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUrl = url;
        mLogin = login;
        mPassword = password;
        mAppId = appId;
    }

    /**
     * Points the one client at an account, so that whoever holds it (ClientController too)
     * speaks for the account from then on.
     */
    public static synchronized Client getClient(Context context, String url, String login,
            String password, String appId) {
        // The first call creates the instance; later calls overwrite every field in place rather
        // than making a new one. A null appId leaves appId out of every envelope.
        if (sClient == null) {
            sClient = new Client(context, url, login, password, appId);
        } else {
            sClient.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sClient.mUrl = url;
            sClient.mLogin = login;
            sClient.mPassword = password;
            sClient.mAppId = appId;
        }
        return sClient;
    }

    /** The client, once an account was given. */
    public static synchronized Client getClient() throws ClientException {
        // Until an account overload has run, this throws instead of returning null.
        if (sClient == null) {
            throw new ClientException("Account is still not initialised");
        }
        return sClient;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceCameraUploadDirName() {
        // The folder name is the device model with "Camera " in front of it.
        return "Camera " + getDeviceName();
    }

    // ---------------------------------------------------------------- account

    public void login() throws ServerException, ClientException, ConnectToastException {
        // Returns normally when the server accepts the credentials; a rejection arrives as the
        // ServerException built from the fault.
        call("login");
    }

    public void signup() throws ServerException, ClientException, ConnectToastException {
        call("signup");
    }

    public void signupWithName(String firstName, String lastName)
            throws ServerException, ClientException, ConnectToastException {
        call("signupWithName", "firstName", firstName, "lastName", lastName);
    }

    public AccountInfo getAccountInfo() throws ServerException, ClientException, ConnectToastException {
        AccountInfo info = new AccountInfo();
        // The child elements of the first <return> are copied into the AccountInfo by element
        // name.
        fill(info, single(call("getAccountInfo")));
        return info;
    }

    public String applyPlanByIMEI(String imei) throws ServerException, ClientException, ConnectToastException {
        return value(call("applyPlanByIMEI", "imei", imei));
    }

    public long getMaxFileSize() throws ServerException, ClientException, ConnectToastException {
        // Parses the raw text of the first <return> as a long; text that is not a number throws an
        // unchecked NumberFormatException.
        return Long.parseLong(value(call("getMaxFileSize")));
    }

    public long getFreeSpace() throws ServerException, ClientException, ConnectToastException {
        return Long.parseLong(value(call("getFreeSpace")));
    }

    // ---------------------------------------------------------------- items

    public RemoteFile getRoot() throws ServerException, ClientException, ConnectToastException {
        return remoteFile(single(call("getRoot")));
    }

    public RemoteFile[] getItems(long dirId) throws ServerException, ClientException, ConnectToastException {
        // Each <return> element becomes one RemoteFile, in answer order; an answer with none gives
        // an empty array.
        return remoteFiles(call("getItems", "dirId", dirId));
    }

    public RemoteFile getItemInfo(long itemId, boolean directory)
            throws ServerException, ClientException, ConnectToastException {
        // Sends both the id and the directory flag, because the call carries them as separate
        // parameters.
        return remoteFile(single(call("getItemInfo", "itemId", itemId, "directory", directory)));
    }

    /** Every folder of the account, the root first, each after its parent. */
    public RemoteFile[] getAllFolders() throws ServerException, ClientException, ConnectToastException {
        return remoteFiles(call("getAllFolders"));
    }

    public long createNewFolder(long parentId, String name)
            throws ServerException, ClientException, ConnectToastException {
        // The new folder's id arrives as the text of the first <return>.
        return Long.parseLong(value(call("createNewFolder", "parentId", parentId, "name", name)));
    }

    /** Copies the public file at the given link into a folder of the account. */
    public void addToMyAccount(long dirId, String fileLink)
            throws ServerException, ClientException, ConnectToastException {
        call("addToMyAccount", "dirId", dirId, "fileLink", fileLink);
    }

    public SharedWithMeItem[] getSharedDirsByInvitedEmail(String email)
            throws ServerException, ClientException, ConnectToastException {
        List<Node> nodes = call("getSharedDirsByInvitedEmail", "email", email);
        // One SharedWithMeItem per <return> element, filled from its children in answer order.
        SharedWithMeItem[] items = new SharedWithMeItem[nodes.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new SharedWithMeItem();
            fill(items[i], nodes.get(i));
        }
        return items;
    }

    public String getPreviewLink(long fileId) throws ServerException, ClientException, ConnectToastException {
        return value(call("getPreviewLink", "fileId", fileId));
    }

    /** The file of that name in the folder; a fault when there is none. */
    public RemoteFile searchFileByDirId(String name, int start, long dirId)
            throws ServerException, ClientException, ConnectToastException {
        // Only the first <return> is used; an answer without one is a ClientException rather than
        // null.
        return remoteFile(single(call("searchFileByDirId", "name", name, "start", start, "dirId", dirId)));
    }

    public void renameItem(long itemId, boolean directory, String name)
            throws ServerException, ClientException, ConnectToastException {
        call("renameItem", "itemId", itemId, "directory", directory, "name", name);
    }

    public void deleteItem(long itemId, boolean directory)
            throws ServerException, ClientException, ConnectToastException {
        call("deleteItem", "itemId", itemId, "directory", directory);
    }

    /** Copies (makeCopy) or moves the item into the folder. */
    public void pasteItem(long itemId, boolean directory, long destDirId, boolean makeCopy)
            throws ServerException, ClientException, ConnectToastException {
        call("pasteItem", "itemId", itemId, "directory", directory, "destDirId", destDirId, "makeCopy", makeCopy);
    }

    /** Leaves a folder that another account shared with this one. */
    public void uninviteDirectory(long dirId) throws ServerException, ClientException, ConnectToastException {
        call("uninviteDirectory", "dirId", dirId);
    }

    /** Sets the account's new password; the client goes on with it. */
    public void changePassword(String newPassword) throws ServerException, ClientException, ConnectToastException {
        call("changePassword", "newPassword", newPassword);
        // The password is stored only after the call returns, so a fault or a network error keeps
        // the old password for later calls.
        mPassword = newPassword;
    }

    /** Asks the server to send the verification e-mail again. */
    public void verifyEmail() throws ServerException, ClientException, ConnectToastException {
        call("verifyEmail");
    }

    // ---------------------------------------------------------------- uploads

    public String createUploadSessionKey(long dirId) throws ServerException, ClientException, ConnectToastException {
        return value(call("createUploadSessionKey", "dirId", dirId));
    }

    public Integer getNewFileDataCenter() throws ServerException, ClientException, ConnectToastException {
        // Integer.valueOf throws NumberFormatException when the answer text is not a number.
        return Integer.valueOf(value(call("getNewFileDataCenter")));
    }

    public String getUploadFormUrl(Integer dataCenterId, String sessionKey)
            throws ServerException, ClientException, ConnectToastException {
        // A null dataCenterId is sent as an empty element.
        return value(call("getUploadFormUrl", "dataCenterId", dataCenterId, "sessionKey", sessionKey));
    }

    public long uploadStartFile(long dirId, String name, long size)
            throws ServerException, ClientException, ConnectToastException {
        return Long.parseLong(value(call("uploadStartFile", "dirId", dirId, "name", name, "size", size)));
    }

    public boolean uploadStartedFileExists(long fileId)
            throws ServerException, ClientException, ConnectToastException {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
        // counts as false.
        return Boolean.parseBoolean(value(call("uploadStartedFileExists", "fileId", fileId)));
    }

    /** True when the server answers. */
    public boolean checkCanUseNetwork() throws ClientException, ConnectToastException {
        // A fault still shows that the server replied, so only ClientException or
        // ConnectToastException can leave this method, and it never returns false.
        try {
            call("login");
        } catch (ServerException e) {
            // it answered
        }
        return true;
    }

    // ---------------------------------------------------------------- public search

    /**
     * Asks the search service for one page of public files; the answer is the XML that
     * SearchParser reads.
     */
    public SearchResult search(String searchUrl, int start, Integer sortType, Integer sortOrder,
            String name, String category, String extension, String sizeCriteria, String sizeValue,
            String origin, String videoPreviewFormat, boolean mobile)
            throws ClientException, ConnectToastException {
        StringBuilder url = new StringBuilder(searchUrl);
        // Starts the query with '?', or continues an existing query with '&' when searchUrl
        // already contains '?'.
        url.append(searchUrl.contains("?") ? '&' : '?');
        appendQuery(url, "query", name);
        appendQuery(url, "start", String.valueOf(start));
        // A null sortType or sortOrder passes through String.valueOf(Object) as the text "null",
        // whereas null string fields are sent empty.
        appendQuery(url, "sortType", String.valueOf(sortType));
        appendQuery(url, "sortOrder", String.valueOf(sortOrder));
        appendQuery(url, "category", category);
        appendQuery(url, "extension", extension);
        appendQuery(url, "sizeCriteria", sizeCriteria);
        appendQuery(url, "sizeValue", sizeValue);
        appendQuery(url, "origin", origin);
        appendQuery(url, "videoPreviewFormat", videoPreviewFormat);
        // The mobile flag goes last and carries no trailing '&', which closes off the '&' that
        // each appendQuery leaves.
        url.append("mobile=").append(mobile);

        // The finished URL goes through the network logic's prepareLink, just as call does with
        // mUrl.
        String link = Config.getNetworkLogic(mContext).prepareLink(mContext, url.toString());
        String xml;
        try {
            xml = execute(new HttpGet(link), link);
        } catch (ServerException e) {
            throw new ClientException(e.getMessage(), e);
        }
        SearchParser parser = new SearchParser();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware parsing for the SearchParser handler; any parse failure becomes a
            // ClientException.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
        } catch (Exception e) {
            throw new ClientException("Bad search answer: " + e.getMessage(), e);
        }
        SearchResult result = new SearchResult();
        result.items = parser.getResults();
        result.totalPages = parser.getTotalPages();
        result.totalFiles = parser.getTotalFilesCount();
        return result;
    }

    private static void appendQuery(StringBuilder url, String name, String value) {
        try {
            // URLEncoder turns a space into '+' and '&' into %26, so values cannot break the
            // query; null is sent as an empty value.
            url.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8")).append('&');
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- SOAP

    /** One element of the answer: its name, its text and its child elements. */
    private static class Node {
        final String name;
        final StringBuilder text = new StringBuilder();
        final List<Node> children = new ArrayList<Node>();

        Node(String name) {
            this.name = name;
        }

        /**
         * Returns the first direct child with that local name, or null; deeper levels are not
         * searched.
         */
        Node child(String childName) {
            for (Node c : children) {
                if (c.name.equals(childName)) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Calls a method with name/value pairs after the account's credentials and returns the
     * <return> elements of the answer.
     */
    private List<Node> call(String method, Object... params)
            throws ServerException, ClientException, ConnectToastException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NS).append("\">")
                .append("<soap:Body><m:").append(method).append(" xmlns:m=\"").append(NAMESPACE).append("\">");
        // The credentials always come first, then appId when it is set, then the method's own
        // parameters.
        appendParam(xml, "login", mLogin);
        appendParam(xml, "password", mPassword);
        if (mAppId != null) {
            appendParam(xml, "appId", mAppId);
        }
        // params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException;
        // ("dirId", 5L) yields <dirId>5</dirId>.
        for (int i = 0; i < params.length; i += 2) {
            appendParam(xml, (String) params[i], params[i + 1]);
        }
        xml.append("</m:").append(method).append("></soap:Body></soap:Envelope>");

        String link = Config.getNetworkLogic(mContext).prepareLink(mContext, mUrl);
        HttpPost post = new HttpPost(link);
        // For getRoot the header value is the quoted "urn:lanvilor:soap#getRoot".
        post.setHeader("SOAPAction", "\"" + NAMESPACE + "#" + method + "\"");
        StringEntity entity = new StringEntity(xml.toString(), "UTF-8");
        entity.setContentType("text/xml; charset=utf-8");
        post.setEntity(entity);

        // parse returns the Envelope, and its Body's first child is either the method's response
        // or a Fault.
        Node body = parse(execute(post, link)).child("Body");
        if (body == null || body.children.isEmpty()) {
            throw new ClientException("No SOAP body in the answer to " + method);
        }
        Node answer = body.children.get(0);
        // The element names here are local names, because the parser strips the soap: prefix.
        if (answer.name.equals("Fault")) {
            Node message = answer.child("faultstring");
            Node detail = answer.child("detail");
            Node code = detail == null ? null : detail.child("code");
            int faultCode = -1;
            try {
                // The code text is trimmed before parsing, so " 17 " gives 17; a missing or
                // non-numeric code gives -1.
                faultCode = code == null ? -1 : Integer.parseInt(code.text.toString().trim());
            } catch (NumberFormatException e) {
                // no code
            }
            throw new ServerException(faultCode, message == null ? "" : message.text.toString());
        }
        List<Node> results = new ArrayList<Node>();
        // Keeps only the children named return, in document order, and drops every other element.
        for (Node c : answer.children) {
            if (c.name.equals("return")) {
                results.add(c);
            }
        }
        return results;
    }

    private static void appendParam(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>');
        // Null becomes an empty element; any other value uses toString, so true is written as
        // "true" and 42L as "42".
        if (value != null) {
            String s = value.toString();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // Escapes the three characters that would break element text; quotes stay as they
                // are because values never go into attributes.
                switch (ch) {
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '&': xml.append("&amp;"); break;
                default: xml.append(ch);
                }
            }
        }
        xml.append("</").append(name).append('>');
    }

    /**
     * Sends the request and returns the answer's text; SOAP faults come with status 500, so any
     * answer with a body is handed back. No answer at all is a ConnectToastException.
     */
    private String execute(org.apache.http.client.methods.HttpUriRequest request, String link)
            throws ServerException, ClientException, ConnectToastException {
        // Creates a fresh HTTP client for every request and closes it in finally, whatever the
        // outcome.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
        try {
            Config.getNetworkLogic(mContext).prepare(mContext, httpClient, link);
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read as UTF-8, and a missing entity gives an empty string.
            String text = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            // Faults come with status 500, so both 200 and 500 return the body; any other status,
            // such as 404, becomes a ServerException carrying that status and its reason phrase.
            if (status != 200 && status != 500) {
                throw new ServerException(status, response.getStatusLine().getReasonPhrase());
            }
            return text;
        } catch (IOException e) {
            throw new ConnectToastException(e);
        } finally {
            httpClient.close();
        }
    }

    private static Node parse(String xml) throws ClientException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing, getName returns local names, so soap:Body reads as Body,
            // which matches call's child lookups.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            Node root = new Node("");
            // A stack of open elements with the synthetic root at the bottom, so the outermost
            // element lands in root.children.
            List<Node> stack = new ArrayList<Node>();
            stack.add(root);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                Node top = stack.get(stack.size() - 1);
                if (event == XmlPullParser.START_TAG) {
                    Node node = new Node(parser.getName());
                    top.children.add(node);
                    stack.add(node);
                } else if (event == XmlPullParser.TEXT) {
                    // Text, including whitespace between elements, is appended to the innermost
                    // open element.
                    top.text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            // Returns the outermost element, the Envelope; a document with no elements returns the
            // empty root, which has no Body child.
            return root.children.isEmpty() ? root : root.children.get(0);
        } catch (XmlPullParserException e) {
            throw new ClientException("Bad answer: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ClientException("Bad answer: " + e.getMessage(), e);
        }
    }

    private static Node single(List<Node> results) throws ClientException {
        // An answer with no <return> element is an error for every caller that needs a value.
        if (results.isEmpty()) {
            throw new ClientException("Empty answer");
        }
        return results.get(0);
    }

    private static String value(List<Node> results) throws ClientException {
        return single(results).text.toString();
    }

    /**
     * Copies each child element's name and untrimmed text into the model through setProperty, in
     * document order; a repeated name calls setProperty again.
     */
    private static void fill(SoapSerializable model, Node node) {
        for (Node c : node.children) {
            model.setProperty(c.name, new SoapPrimitive(c.text.toString()));
        }
    }

    /**
     * The same copying as the SoapSerializable overload, for AccountItem models.
     */
    private static void fill(AccountItem model, Node node) {
        for (Node c : node.children) {
            model.setProperty(c.name, new SoapPrimitive(c.text.toString()));
        }
    }

    private static RemoteFile remoteFile(Node node) {
        RemoteFile file = new RemoteFile();
        fill(file, node);
        return file;
    }

    private static RemoteFile[] remoteFiles(List<Node> nodes) {
        // The array matches the number of <return> elements, and each one is filled on its own.
        RemoteFile[] files = new RemoteFile[nodes.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = remoteFile(nodes.get(i));
        }
        return files;
    }
}
