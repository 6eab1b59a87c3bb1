/*
 * Serves one remote FTP file over a local socket so that a player can read it by address. run
 * binds a ServerSocket on the loopback address, trying ports upward from 8888. Each accepted
 * connection is passed, with this object as its content listener, to SmbServerThread. Content
 * streams read from the shared FTPClient, and the static semaphore lets only one transfer use that
 * client at a time across all instances.
 */
package com.example.videoplayer.smb;

import android.text.TextUtils;
import android.util.Log;

import com.example.videoplayer.smb.http.HttpContentListener;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import org.apache.commons.net.ftp.FTPClient;

public class FtpServer extends Thread implements HttpContentListener {
    public static String SMB_IP = "127.0.0.1";
    public static int SMB_PORT = 8888;
    public static String SMB_FILE_NAME;
    FTPClient ftpClient = null;
    String remoteFileName ="";
    long fileLength = 0;
    /**
     * Has one permit and is static, so all instances share it. The permit is held from
     * retrieveFileStream until the wrapped stream is closed.
     */
    public static final Semaphore transfer = new Semaphore(1);

    private ServerSocket serverSocket = null;

    public FtpServer(FTPClient ftpclient, String remoteFileName , long fileLength) {
        ftpClient = ftpclient;
        this.remoteFileName = remoteFileName;
        this.fileLength =fileLength;
    }


    /**
     * Closing the socket makes a blocked accept throw, which ends the run loop.
     */
    public void stopFtpServer() {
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

        Log.e("123","run");
        // Port 8888 is tried first, then 8889 and upward. After 100 failed increments (the last
        // port is 8988), the thread returns without serving anything.
        int tries = 0;
        int port = 8888;
        boolean createServerSocket = createServerSocket(port);
        while (!createServerSocket) {
            tries++;
            if (tries > 100) {
                return;
            }
            port++;
            createServerSocket = createServerSocket(port);
        }

        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket accept = serverSocket.accept();
                // Each client socket gets a 15-second read timeout.
                accept.setSoTimeout(getTimeOut());
                new SmbServerThread(accept,this).start();
            } catch (Exception e) {
                // Any accept failure ends the loop, including the one caused by stopFtpServer
                // closing the socket.
                e.printStackTrace();
                return;
            }
        }
    }

    private synchronized int getTimeOut() {
        return 15000;
    }

    private boolean createServerSocket(int port) {
        // A socket that is already bound counts as success, so it is never rebound.
        if (this.serverSocket != null) {
            return true;
        }
        try {
            // SMB_PORT is set before binding. After a failed bind it therefore holds that port
            // until a later attempt succeeds.
            SMB_PORT = port;
            this.serverSocket = new ServerSocket(SMB_PORT, 0, InetAddress.getByName(SMB_IP));
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    @Override
    public InputStream getContentInputStream() throws IOException {
        Log.e("123","getContentInputStream");
        // One transfer at a time on the FTP connection that the screen's listings and every
        // FtpServer share: the next request or listing waits until this stream is closed and the
        // transfer's reply has been read.
        transfer.acquireUninterruptibly();
        InputStream in = null;
        try {
            in = ftpClient.retrieveFileStream(remoteFileName);
        } finally {
            // When retrieveFileStream throws or returns null, no wrapper will ever close, so the
            // permit must be released here.
            if (in == null) {
                transfer.release();
            }
        }
        if (in == null) {
            throw new IOException(ftpClient.getReplyString());
        }
        return new FilterInputStream(in) {
            boolean closed = false;

            @Override
            public void close() throws IOException {
                // This guard keeps a second close from releasing the permit again, which would let
                // two transfers run at once.
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    super.close();
                    // Reads the transfer's final reply, which the connection needs before it can
                    // take another command.
                    ftpClient.completePendingCommand();
                } finally {
                    transfer.release();
                }
            }
        };
    }

    @Override
    public String getContentType() {
        Log.e("123","getContentType");
        String type = "";
        if (TextUtils.isEmpty(SMB_FILE_NAME)) {
            return "";
        }
        int index_dot = SMB_FILE_NAME.lastIndexOf('.');
        int index_separator = SMB_FILE_NAME.lastIndexOf(File.separator);
        // For example, "/movies/a.mp4" gives ".mp4", while "dir.v/file" gives "" because the
        // separator comes after the dot.
        if (index_dot == -1 || index_separator >= index_dot) {
            return type;
        }
        Log.e("123","."+ SMB_FILE_NAME.substring(index_dot + 1));
        return "."+ SMB_FILE_NAME.substring(index_dot + 1);
    }

    @Override
    public long getContentLength() {
        Log.e("123","getContentLength   " +String.valueOf(fileLength) );
        return fileLength;
    }
}
