/*
 * Holds one saved server's connection settings as eight strings, each settable after construction
 * except type.
 */
package com.example.videoplayer.models;

/**
 * One saved network server (WebDAV, SMB or FTP), stored as a list with Gson by Prefs. type is
 * "WebDAV", "SMB" or "FTP"; port, share and domain are empty where the type has none.
 */
public class NetworkItems {
    /**
     * Gson stores these under their field names, so renaming a field leaves lists saved earlier
     * without that value when loaded.
     */
    private String alias;
    private String url;
    private String userName;
    private String password;
    private String type;
    private String port;
    private String share;
    private String domain;

    /**
     * All eight parameters are Strings, so passing them in another order still compiles and
     * silently swaps the values.
     */
    public NetworkItems(String alias, String url, String userName, String password, String type, String port, String share, String domain) {
        this.alias = alias;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.type = type;
        this.port = port;
        this.share = share;
        this.domain = domain;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * type has no setter, so an entry's protocol is fixed once it is built; editing a server
     * changes only the other fields.
     */
    public String getType() {
        return type;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
