package com.example.videoplayer.models;

import java.util.ArrayList;

/**
 * The listing a NetworkFilesFragment shows: DavResource, SmbFile or FTPFile entries, and the
 * protocol ("WebDAV", "SMB" or "FTP") that tells which.
 */
public class NetworkResourceList {
    private ArrayList resourcesList;
    private String listtype;

    public NetworkResourceList(ArrayList resourcesList, String listtype) {
        this.resourcesList = resourcesList;
        this.listtype = listtype;
    }

    /**
     * Typed by the caller: the list holds the entry type that getListtype() names.
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getResourcesList() {
        return (ArrayList<T>) resourcesList;
    }

    public void setResourcesList(ArrayList resourcesList) {
        this.resourcesList = resourcesList;
    }

    public String getListtype() {
        return listtype;
    }
}
