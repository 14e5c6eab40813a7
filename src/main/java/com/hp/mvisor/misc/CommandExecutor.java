package com.hp.mvisor.misc;

import java.io.InputStream;

/**
 * Runs commands on, and moves files to and from, a host.
 */
public interface CommandExecutor {

    /**
     * @return the account the commands run as
     */
    String userName();

    /**
     * Runs a command and returns what it printed; throws when the command fails.
     */
    String executeCommand(String command) throws Exception;

    /**
     * Copies the stream to {@code remoteDir/fileName} on the host.
     */
    boolean upLoadFile(InputStream stream, String remoteDir, String fileName);

    /**
     * Copies {@code remoteDir/fileName} from the host into the local download folder.
     */
    boolean downLoadFile(String fileName, String remoteDir);

    void closeSession();
}
