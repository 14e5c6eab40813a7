/*
 * Carries out the CommandExecutor operations against one host over a password-authenticated SSH
 * session, reached only through session(), which connects on first use or after the session has
 * dropped. executeCommand opens an exec channel per call and uploads and downloads open an SFTP
 * channel per call through sftp(); these are disconnected in finally blocks, while the session
 * stays until closeSession. Uploads create missing remote folders first, and downloads go into
 * DOWNLOAD_DIRECTORY through a .part file.
 */
package com.hp.mvisor.misc;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Runs commands on a host over SSH and moves files to and from it over SFTP. The session is
 * opened on first use and opened again when it has dropped.
 */
public class RemoteCommandExecutor implements CommandExecutor {

    /** Local folder downloads land in. */
    static final String DOWNLOAD_DIRECTORY = "/opt/sdn/virgo/work/nv/";
    private static final int PORT = 22;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final Logger log = LoggerFactory.getLogger(RemoteCommandExecutor.class);

    private final String userName;
    private final String password;
    private final String host;
    /**
     * Shared by every call, guarded by the synchronized session() and closeSession, and null
     * before first use or after closeSession.
     */
    private Session session;

    public RemoteCommandExecutor(String userName, String password, String host) {
        this.userName = userName;
        this.password = password;
        this.host = host;
    }

    @Override
    public String userName() {
        return userName;
    }

    private synchronized Session session() throws JSchException {
        // A new session is built only when none exists or the old one is no longer connected, so
        // callers do not reconnect themselves.
        if (session == null || !session.isConnected()) {
            Session s = new JSch().getSession(userName, host, PORT);
            s.setPassword(password == null ? null : password.getBytes(StandardCharsets.UTF_8));
            s.setConfig("StrictHostKeyChecking", "no");
            s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            // The client sends a keep-alive every 30 seconds, and connect waits up to 15 seconds.
            s.setServerAliveInterval(30000);
            s.connect(CONNECT_TIMEOUT_MS);
            session = s;
        }
        return session;
    }

    @Override
    public String executeCommand(String command) throws Exception {
        ChannelExec channel = (ChannelExec) session().openChannel("exec");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setCommand(command);
            channel.setInputStream(null);
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(CONNECT_TIMEOUT_MS);
            // Standard output is read to its end, then the loop waits for the channel to close,
            // since JSch reports the exit status only after close and gives -1 before.
            in.transferTo(out);
            while (!channel.isClosed()) {
                Thread.sleep(20);
            }
            int status = channel.getExitStatus();
            // A non-zero status becomes an exception carrying the standard error text, so output
            // is returned only for exit status 0.
            if (status != 0) {
                throw new Exception("Command on " + host + " failed with exit status " + status + ": "
                        + err.toString(StandardCharsets.UTF_8).trim());
            }
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            channel.disconnect();
        }
    }

    @Override
    public boolean upLoadFile(InputStream stream, String remoteDir, String fileName) {
        if (stream == null) {
            log.error("Nothing to upload as {} to {}", fileName, host);
            return false;
        }
        ChannelSftp sftp = null;
        try {
            sftp = sftp();
            // Missing levels of remoteDir are created first because an SFTP put does not create
            // parent folders.
            makeDirectories(sftp, remoteDir);
            sftp.put(stream, remotePath(remoteDir, fileName));
            return true;
        } catch (Exception e) {
            log.error("Upload of {} to {} on {} failed: {}", fileName, remoteDir, host, e.toString());
            return false;
        } finally {
            if (sftp != null) {
                sftp.disconnect();
            }
        }
    }

    @Override
    public boolean downLoadFile(String fileName, String remoteDir) {
        ChannelSftp sftp = null;
        Path dir = Paths.get(DOWNLOAD_DIRECTORY);
        // The data is written as name.part and moved to the real name only after the transfer, so
        // a failed download leaves no partial file under that name; the catch deletes the .part
        // file.
        Path part = dir.resolve(fileName + ".part");
        try {
            Files.createDirectories(dir);
            sftp = sftp();
            try (OutputStream out = Files.newOutputStream(part)) {
                sftp.get(remotePath(remoteDir, fileName), out);
            }
            Files.move(part, dir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            log.error("Download of {} from {} on {} failed: {}", fileName, remoteDir, host, e.toString());
            try {
                Files.deleteIfExists(part);
            } catch (Exception ignored) {
                // nothing more to do
            }
            return false;
        } finally {
            if (sftp != null) {
                sftp.disconnect();
            }
        }
    }

    @Override
    public synchronized void closeSession() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
        // Clearing the field makes the next call open a fresh session through session().
        session = null;
    }

    private ChannelSftp sftp() throws JSchException {
        ChannelSftp sftp = (ChannelSftp) session().openChannel("sftp");
        sftp.connect(CONNECT_TIMEOUT_MS);
        return sftp;
    }

    private static String remotePath(String dir, String fileName) {
        // Adds a slash only when needed: logs with a.zip and logs/ with a.zip both give
        // logs/a.zip.
        return dir.endsWith("/") ? dir + fileName : dir + "/" + fileName;
    }

    /** Creates each missing level of dir; a relative dir is taken from the login home. */
    private static void makeDirectories(ChannelSftp sftp, String dir) throws SftpException {
        String path = dir.startsWith("/") ? "/" : "";
        // Walks dir level by level, so /var/nv/logs checks /var, /var/nv, then /var/nv/logs; a
        // stat that throws counts as missing and mkdir creates that level, and empty parts from
        // doubled or trailing slashes are skipped.
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            path += part;
            try {
                sftp.stat(path);
            } catch (SftpException e) {
                sftp.mkdir(path);
            }
            path += "/";
        }
    }
}
