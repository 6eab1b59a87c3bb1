/*
 * Callback for a tap on one entry of a network listing, with one overload per protocol's file
 * type: WebDAV resource, SMB file or FTP file.
 */
package com.example.videoplayer.activities;

import com.thegrizzlylabs.sardineandroid.DavResource;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPFile;

public interface OnNetworkFileClickListenner {
    void OnNetworkFileClicked(DavResource item);
    void OnNetworkFileClicked(SmbFile item);
    void OnNetworkFileClicked(FTPFile item);
}
