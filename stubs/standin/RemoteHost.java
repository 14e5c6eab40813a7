/*
 * Stand-in for a remote host the application reaches: the Active Directory host and the
 * destinations (agents). An SSH server on a loopback address, port 22 (exec through the local
 * shell, SFTP on the real file system with relative paths under the home directory), and, given
 * an LDIF file, that directory served over LDAP on port 389 of the same address.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldif.LDIFReader;

public class RemoteHost implements AutoCloseable {

    private final String address;
    private final String user;
    private final String password;
    private final Path home;
    private final Path ldif;
    private SshServer sshd;
    private InMemoryDirectoryServer ldap;

    /**
     * @param ldif the directory to serve over LDAP (its first entry is the base DN), or null
     */
    public RemoteHost(String address, String user, String password, Path home, Path ldif) {
        this.address = address;
        this.user = user;
        this.password = password;
        this.home = home.toAbsolutePath().normalize();
        this.ldif = ldif;
    }

    public void start() throws Exception {
        try {
            if (ldif != null) {
                startLdap();
            }
            startSsh();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void startSsh() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(address);
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
        sshd.setCommandFactory((channel, command) -> new ShellCommand(command));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory.Builder()
                .withFileSystemAccessor(new SftpFileSystemAccessor() {
                    @Override
                    public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) {
                        return home.resolve(remotePath.isEmpty() ? "." : remotePath).normalize();
                    }
                }).build()));
        sshd.start();
    }

    private void startLdap() throws Exception {
        String baseDn;
        try (LDIFReader reader = new LDIFReader(ldif.toFile())) {
            baseDn = reader.readEntry().getDN();
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        // With the schema set to null, the in-memory server checks no schema, so it accepts
        // entries, object classes and attributes that a real Active Directory schema would reject.
        config.setSchema(null);
        config.setAuthenticationRequiredOperationTypes(EnumSet.complementOf(
                EnumSet.of(OperationType.BIND, OperationType.UNBIND, OperationType.ABANDON)));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName(address), 389, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.importFromLDIF(true, ldif.toFile());
        ldap.startListening();
    }

    @Override
    public void close() throws IOException {
        if (sshd != null) {
            sshd.stop(true);
            sshd = null;
        }
        if (ldap != null) {
            ldap.shutDown(true);
            ldap = null;
        }
    }

    /** An exec request: the command line run by the local shell in the home directory. */
    private final class ShellCommand implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback callback;
        private Process process;

        ShellCommand(String command) {
            this.command = command;
        }

        /**
         * The client's input is dropped and the child's standard input is closed right after
         * launch, so a command that reads standard input sees end of input at once, unlike an
         * OpenSSH server, which forwards what the client sends.
         */
        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.callback = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            process = new ProcessBuilder("/bin/sh", "-c", command).directory(home.toFile()).start();
            process.getOutputStream().close();
            Thread errPump = new Thread(() -> pump(process.getErrorStream(), err));
            errPump.start();
            new Thread(() -> {
                pump(process.getInputStream(), out);
                int status = -1;
                try {
                    errPump.join();
                    status = process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                callback.onExit(status);
            }, "remote-exec").start();
        }

        private void pump(InputStream in, OutputStream to) {
            try (in) {
                in.transferTo(to);
                to.flush();
            } catch (IOException e) {
                // channel closed
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
