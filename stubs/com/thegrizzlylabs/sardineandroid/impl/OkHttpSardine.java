// Stand-in for sardine-android's com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine, which no
// reachable registry serves. Only the members this app calls: a PROPFIND (Depth: 1) over okhttp,
// the multistatus answer parsed with the platform's DOM parser.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lists a WebDAV folder by sending a PROPFIND with Depth 1 that asks only for resource type,
 * content length and last-modified date, then parses the multistatus answer with the platform's
 * DOM parser into DavResource entries. Credentials from setCredentials go out as Basic
 * authorization only when the server answers 401, and at most once per request. Of the library's
 * operations, this stub has only setCredentials and list.
 */
public class OkHttpSardine implements Sardine {
    private static final String DAV = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>"
            + "<D:getlastmodified/></D:prop></D:propfind>";

    private String username;
    private String password;
    private final OkHttpClient client;

    public OkHttpSardine() {
        client = new OkHttpClient.Builder().authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                // answer the server's challenge once; a second 401 means wrong credentials
                if (username == null || response.request().header("Authorization") != null) {
                    return null;
                }
                return response.request().newBuilder()
                        .header("Authorization", Credentials.basic(username, password == null ? "" : password, StandardCharsets.UTF_8))
                        .build();
            }
        }).build();
    }

    @Override
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        HttpUrl folderUrl = HttpUrl.get(url);
        Request request = new Request.Builder()
                .url(folderUrl)
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.get("application/xml; charset=utf-8")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 207 && !response.isSuccessful()) {
                throw new IOException("PROPFIND " + url + ": " + response.code() + " " + response.message());
            }
            List<DavResource> resources = parseMultistatus(response.body().byteStream(), response.request().url());
            // the listed folder first, whatever order the server answered in
            HttpUrl answered = response.request().url();
            // Putting the listed folder first differs from the library, which returns the entries
            // in the order of the server's answer.
            String folderPath = decodedPath(answered);
            for (int i = 0; i < resources.size(); i++) {
                HttpUrl entry = answered.resolve(resources.get(i).getPath());
                if (entry != null && decodedPath(entry).equals(folderPath)) {
                    resources.add(0, resources.remove(i));
                    break;
                }
            }
            return resources;
        }
    }

    private static List<DavResource> parseMultistatus(InputStream in, HttpUrl base) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Bad WebDAV answer: " + e.getMessage(), e);
        }
        List<DavResource> resources = new ArrayList<>();
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = text(child(response, "href"));
            if (href == null) {
                continue;
            }
            HttpUrl entryUrl = base.resolve(href.trim());
            if (entryUrl == null) {
                continue;
            }
            boolean directory = false;
            Long contentLength = -1L;
            Date modified = new Date(0);
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                String status = text(child(propstat, "status"));
                String[] statusParts = status == null ? null : status.trim().split("\\s+");
                if (statusParts != null && statusParts.length > 1 && !statusParts[1].startsWith("2")) {
                    continue;
                }
                Element prop = child(propstat, "prop");
                if (prop == null) {
                    continue;
                }
                Element resourcetype = child(prop, "resourcetype");
                if (resourcetype != null && child(resourcetype, "collection") != null) {
                    directory = true;
                }
                String length = text(child(prop, "getcontentlength"));
                if (length != null && !length.trim().isEmpty()) {
                    try {
                        contentLength = Long.parseLong(length.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                String lastModified = text(child(prop, "getlastmodified"));
                if (lastModified != null && !lastModified.trim().isEmpty()) {
                    Date date = parseHttpDate(lastModified.trim());
                    if (date != null) {
                        modified = date;
                    }
                }
            }
            List<String> segments = entryUrl.pathSegments();
            String name = "";
            for (int k = segments.size() - 1; k >= 0; k--) {
                if (!segments.get(k).isEmpty()) {
                    name = segments.get(k);
                    break;
                }
            }
            resources.add(new DavResource(entryUrl.encodedPath(), name, directory, contentLength, modified));
        }
        return resources;
    }

    private static Date parseHttpDate(String value) {
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(value);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && DAV.equals(node.getNamespaceURI())
                    && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    /**
     * The decoded path without empty segments, so "/a%20b/" and "/a b" compare equal.
     */
    private static String decodedPath(HttpUrl url) {
        StringBuilder path = new StringBuilder();
        for (String segment : url.pathSegments()) {
            if (!segment.isEmpty()) {
                path.append('/').append(segment);
            }
        }
        return path.toString();
    }
}
