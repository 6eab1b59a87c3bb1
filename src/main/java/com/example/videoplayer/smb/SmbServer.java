package com.example.videoplayer.smb;

import android.text.TextUtils;
import android.util.Log;

import com.example.videoplayer.smb.http.HttpContentListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jcifs.smb.SmbFile;

/**
 * Serves the SmbFile being played over HTTP on SMB_IP:SMB_PORT, so that the player can stream it.
 * FtpServer is its FTP twin.
 */
public class SmbServer extends Thread implements HttpContentListener {
    public static String SMB_IP = "127.0.0.1";
    public static int SMB_PORT = 8888;
    public static String SMB_FILE_NAME;
    SmbFile smbFile = null;

    private ServerSocket serverSocket = null;

    public SmbServer(SmbFile smbFile) {
        this.smbFile = smbFile;
    }


    public void stopSmbServer() {
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
                this.serverSocket = null;
                SMB_PORT = 8888;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        super.run();

        int tries = 0;
        int port = 8888;
        // Tries ports upward from 8888 and gives up after 101 attempts, i.e. 8888 through 8988.
        boolean createServerSocket = createServerSocket(port);
        while (!createServerSocket) {
            tries++;
            if (tries > 100) {
                return;
            }
            port++;
            createServerSocket = createServerSocket(port);
        }

        // Closing the socket in stopSmbServer makes accept throw, which ends this loop.
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket accept = serverSocket.accept();
                accept.setSoTimeout(getTimeOut());
                new SmbServerThread(accept, this).start();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private synchronized int getTimeOut() {
        return 15000;
    }

    /**
     * Sets SMB_PORT before binding, so once a bind succeeds it holds the bound port. Binding is to
     * SMB_IP only.
     */
    private boolean createServerSocket(int port) {
        if (this.serverSocket != null) {
            return true;
        }
        try {
            SMB_PORT = port;
            this.serverSocket = new ServerSocket(SMB_PORT, 0, InetAddress.getByName(SMB_IP));
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    @Override
    public InputStream getContentInputStream() throws IOException {
        return smbFile.getInputStream();
    }

    /**
     * Like FtpServer: the extension of SMB_FILE_NAME with its dot ("clip.mp4" gives ".mp4"), or ""
     * when it has none.
     */
    @Override
    public String getContentType() {
        if (TextUtils.isEmpty(SMB_FILE_NAME)) {
            return "";
        }
        int index_dot = SMB_FILE_NAME.lastIndexOf('.');
        int index_separator = SMB_FILE_NAME.lastIndexOf(File.separator);
        if (index_dot == -1 || index_separator >= index_dot) {
            return "";
        }
        return "." + SMB_FILE_NAME.substring(index_dot + 1);
    }

    /**
     * jcifs-ng answers 0 when the length cannot be read (e.g. a missing file).
     */
    @Override
    public long getContentLength() {
        long length = smbFile.getContentLengthLong();
        Log.e("123", "getContentLength   " + length);
        return length;
    }
}
