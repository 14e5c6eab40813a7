package com.hp.mvisor.adm.admin.impl;

import com.hp.mvisor.misc.CommandExecutor;
import com.hp.mvisor.misc.RemoteCommandExecutor;
import com.hp.util.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * UserResolver is one used to pushtoCache user details corresponding to
 * Ipaddress. The user details are fetched from a remote Windows host through
 * a command executor. The login event script LoginEventParser.ps1 is uploaded
 * to the mvisor directory of the remote host, executed there, and its output
 * loginip.csv is downloaded and parsed.
 */
public class UserResolver {
	/**
	 * Executor service
	 */
	private ExecutorService useripMapper;
	/**
	 * refreshTime
	 */
	private int refreshTime;
	/**
	 * DBUpdater
	 */
	private AdminManager.EndpointOwnerUpdater dbUpdate = null;
	/**
	 * username used to connect to remote host
	 */
	private String userName;
	/**
	 * Contains user details corresponding to ipaddress
	 */
	private ConcurrentHashMap<String, String> ipUserMap = new ConcurrentHashMap<String, String>();
	/**
	 * cleared on shutdown to stop the cache updater loop
	 */
	private volatile boolean isActive = true;
	/**
	 * login user name that is not cached
	 */
	private final String ANONYMOUS_LOGON = "ANONYMOUS LOGON";
	/**
	 * command executor
	 */
	CommandExecutor ce;

	/**
	 * Local directory from which the downloaded loginip.csv is read.
	 */
	private String downloadDirectory;

	/**
	 * Enumeration describing transfer direction
	 *
	 */
	enum TransferMode {
		/**
		 * upload from client to remote host
		 */
		upload,
		/**
		 * download from remote host to client
		 */
		download
	}

	/**
	 * sets the command executor sopporting classes
	 * @param c - command executor
	 */
	void setCommandExecutor(CommandExecutor c) {
		ce = c;
	}

	/**
	 * returns username corresponding to ipaddress
	 * 
	 * @param ipAddress
	 * @return username
	 */
	String getUserName(String ipAddress) {
		// Removing the entry means each address is answered once per refresh; a second lookup
		// returns null until a later refresh adds it back.
		return this.ipUserMap.remove(ipAddress);
	}

	/**
	 * Constructor
	 * 
	 * @param uname
	 *            , username used to connect to remote host
	 * @param pass
	 *            , password used to connect to remote host
	 * @param dest
	 *            server address (Hostname / address)
	 * @param time
	 *            minutes
	 */
	public UserResolver(String uname, String pass, String dest, int time,
			AdminManager.EndpointOwnerUpdater dbUpdate) {
		userName = uname;
		ce = new RemoteCommandExecutor(uname, pass, dest);
		// Minutes are turned into milliseconds, e.g. 5 gives 300000; time must stay below 35792
		// for the product to fit in an int.
		refreshTime = time * 60 * 1000;
		// The file name is appended directly, so an empty directory means the process working
		// directory and any other value must end with a separator.
		downloadDirectory = "";
		useripMapper = Executors
				.newSingleThreadExecutor(NamedThreadFactory
						.namedThreads("mvisor-user-ip-resolver"));
		// Set before the updater is submitted, so its thread sees it from the second pass on.
		this.dbUpdate = dbUpdate;
		useripMapper.submit(new UserCacheUpdater());
	}

	/**
	 * 
	 * @param ex
	 *            , command executor
	 * @param time
	 *            , refresh time
	 */
	public UserResolver(CommandExecutor ex, int time,
			AdminManager.EndpointOwnerUpdater dbUpdate) {
		userName = ex.userName();
		ce = ex;
		refreshTime = time * 60 * 1000;
		downloadDirectory = "/opt/sdn/virgo/work/nv/";
		useripMapper = Executors
				.newSingleThreadExecutor(NamedThreadFactory
						.namedThreads("mvisor-user-ip-resolver"));
		this.dbUpdate = dbUpdate;
		useripMapper.submit(new UserCacheUpdater());
	}

	/**
	 * No executor or command executor is set here, so shutDown needs one of the other
	 * constructors.
	 */
	public UserResolver() {
	}

	public void shutDown() {
		// Clearing the flag before shutdownNow makes the loop stop even if the interrupt lands
		// outside the sleep.
		isActive = false;
		ce.closeSession();
		useripMapper.shutdownNow();
		try {
			useripMapper.awaitTermination(5, TimeUnit.SECONDS);
			// The cache is cleared only when the wait is not interrupted, even if the five seconds
			// run out.
			ipUserMap.clear();
		} catch (InterruptedException e) {
			AdminManager.getLogger().debug("exception while updating cache {}",
					e);
		}

	}

	/**
	 * Periodically runs the login event script on the remote host, downloads
	 * its output and refreshes the cache. The first run covers the last 60
	 * minutes; later runs cover the refresh time plus the duration of the
	 * previous run.
	 */
	class UserCacheUpdater implements Runnable {
		boolean executedFirstTime = false;
		int deltaExecutionTimeDiff = 0;

		@Override
		public void run() {
			while (isActive && !Thread.currentThread().isInterrupted()) {
				// executedFirstTime is set only after a successful upload, so until then every
				// pass retries the upload, uses a 60-minute window and skips dbUpdate.
				if (!executedFirstTime) {
					int time = 60;
					boolean fileuploadStatus = transferFile(TransferMode.upload);
					if (fileuploadStatus == true) {
						executedFirstTime = true;
					}

					long executionStartTime = System.currentTimeMillis();
					AdminManager.getLogger().debug(
							"Commmand execution start time{}",
							executionStartTime);

					executeCommand(time);
					transferFile(TransferMode.download);

					long executionEndTime = System.currentTimeMillis();
					AdminManager.getLogger().debug(
							"Command execution end time{}", executionEndTime);
					// Elapsed time is rounded to whole minutes: 90 seconds gives 1.5, which rounds
					// to 2, and anything under 30 seconds gives 0.
					double diffInDouble = ((executionEndTime - executionStartTime) / (60.0 * 1000));
					deltaExecutionTimeDiff = (int) Math.round(diffInDouble);
					AdminManager
							.getLogger()
							.debug("Total execution time for fetching the events {}",
									deltaExecutionTimeDiff);

					updateCache();
				} else {
					long executionStartTime = System.currentTimeMillis();
					AdminManager.getLogger().debug(
							"Commmand execution start time {}",
							executionStartTime);

					// A negative delta (end time before start time) gets an extra run with the
					// plain refresh window before the adjusted one.
					if (deltaExecutionTimeDiff < 0) {
						executeCommand(refreshTime / (60 * 1000));
					}
					// The window is the refresh interval plus the rounded length of the previous
					// run, so events that arrived while that run was working are still covered; 5
					// refresh minutes and a 2-minute run give -7.
					executeCommand((refreshTime / (60 * 1000))
							+ deltaExecutionTimeDiff);
					transferFile(TransferMode.download);

					long executionEndTime = System.currentTimeMillis();
					AdminManager.getLogger().debug(
							"Command execution end time {}", executionEndTime);

					double diffInDouble = ((executionEndTime - executionStartTime) / (60.0 * 1000));
					deltaExecutionTimeDiff = (int) Math.round(diffInDouble);
					AdminManager
							.getLogger()
							.debug("Total execution time for fetching the events {}",
									deltaExecutionTimeDiff);

					updateCache();
					dbUpdate.updateDeviceOwner();
				}

				try {
					Thread.sleep(refreshTime);
				} catch (InterruptedException e) {
					AdminManager.getLogger().debug(
							"exception while updating cache {}", e);
					// Restoring the interrupt flag makes the loop condition end the thread after
					// shutDown.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Transfers files to and from remote
	 * 
	 * @param t
	 *            , tranfer direction
	 * @return , status of operation
	 */
	public boolean transferFile(TransferMode t) {
		InputStream is = null;
		// Only an exception turns the result false before the transfer call decides it.
		boolean state = true;

		try {
			// the script is loaded from the classpath, relative to this class
			is = UserResolver.class.getResourceAsStream("LoginEventParser.ps1");
			if (t.compareTo(TransferMode.upload) == 0) {

				state = ce.upLoadFile(is, "mvisor", "LoginEventParser.ps1");
				if (state == false) {
					logConnectionAvailibilityStatus();
				}
				AdminManager.getLogger().debug("result of upload operation {} ",
						state);
			} else {
				state = ce.downLoadFile("loginip.csv", "mvisor");
				if (state == false) {
					logConnectionAvailibilityStatus();
				}
				AdminManager.getLogger().debug("result of download operation {} ",
						state);
			}
		} catch (Exception e) {
			state = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return state;
	}

	/**
	 * Executes command on remote machine
	 * 
	 * @param minutes
	 *            , minutes of login events to fetch
	 */
	private void executeCommand(int minutes) {
		String cmd = "unknown";
		String defaultUserProfileBaseDirectory = "C:\\Users\\Administrator";
		String parsedUserProfileBaseDirectory = "";
		String userProfileBaseDirectory = "";

		try {
			userProfileBaseDirectory = ce.executeCommand("cmd /C echo %USERPROFILE%");
			// Only the surrounding whitespace is removed, such as the trailing line break of the echo
			// output; a space inside the directory name stays.
			parsedUserProfileBaseDirectory = userProfileBaseDirectory.trim();
			AdminManager.getLogger().debug("ParsedUserProfileDirecotry {}",parsedUserProfileBaseDirectory);

			try {
				// The script gets the window as "-" plus minutes, e.g. -60, and the profile
				// directory as its second argument; both paths are quoted, as the directory may
				// hold a space.
				cmd = "powershell -ExecutionPolicy UnRestricted -InputFormat none -OutputFormat none \"& '"
					+ parsedUserProfileBaseDirectory
					+ "\\mvisor\\LoginEventParser.ps1' -"
					+ minutes
					+ " '"
					+ parsedUserProfileBaseDirectory + "'\"";
				ce.executeCommand(cmd);
				AdminManager.getLogger().debug("Successfully executed the command in the ParsedUserProfileDirectory {}",cmd);
			} 
			catch (Exception ex) {
				// When the profile directory fails, the fixed Administrator directory is tried
				// instead.
				AdminManager.getLogger().debug("unable to execute command in the ParsedUserProfileDirectory.");

				try {
					cmd = "powershell -ExecutionPolicy UnRestricted -InputFormat none -OutputFormat none "
						+ defaultUserProfileBaseDirectory
						+ "\\mvisor\\LoginEventParser.ps1 -"
						+ minutes
						+ " "
						+ defaultUserProfileBaseDirectory;
					ce.executeCommand(cmd);
					AdminManager.getLogger().debug("Successfully executed the command in the DefaultUserProfileDirectory {}",cmd);
				}
				catch (Exception e) {
					AdminManager.getLogger().info("Unable to execute command");
				}
			}
		} 
		catch (Exception e) {
			AdminManager.getLogger().debug("unable to get the ParsedUserProfileDirectory.");

			try {
				cmd = "powershell -ExecutionPolicy UnRestricted -InputFormat none -OutputFormat none "
					+ defaultUserProfileBaseDirectory
					+ "\\mvisor\\LoginEventParser.ps1 -"
					+ minutes
					+ " "
					+ defaultUserProfileBaseDirectory;
				ce.executeCommand(cmd);
				AdminManager.getLogger().debug("Successfully executed the command in the DefaultUserProfileDirectory");
			} 
			catch (Exception e1) {
				// The connection hint is logged only when both the profile lookup and the fallback
				// run fail.
				logConnectionAvailibilityStatus();
				AdminManager.getLogger().info("Unable to execute command");
			}
		}
	}

	/**
	 * Updates user details corresponding to ipaddresses
	 */
	private void updateCache() {
		File f = new File(downloadDirectory + "loginip.csv");
		FileInputStream is = null;
		BufferedReader br = null;

		try {
			is = new FileInputStream(f);
			br = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			String str;
			Set<String> addressesInFile = new HashSet<String>();
			// The first two lines of loginip.csv are headers, not records.
			br.readLine();// skip first line
			br.readLine();// skip second line
			while ((str = br.readLine()) != null) {
				String[] tokens = str.split(",");

				// Fields are quoted, so the first and last character are dropped, e.g. "alice"
				// becomes alice; the user is field 0 and the address is field 2. A row with fewer
				// than three fields throws, ending the parse before the file is deleted.
				String usrIp = tokens[2].substring(1, tokens[2].length() - 1);
				String usrName = tokens[0].substring(1, tokens[0].length() - 1);

				if (usrName.equalsIgnoreCase(ANONYMOUS_LOGON)) {
					AdminManager.getLogger().debug(
							"skipping username {} ipAddress {} ", usrName,
							usrIp);
					continue;
				}

				// The rows are newest first, so the first row for an address wins within one file,
				// and it replaces an entry of an earlier refresh not yet taken by getUserName.
				if (addressesInFile.add(usrIp)) {
					ipUserMap.put(usrIp, usrName);
				}
				AdminManager.getLogger().debug("username {} ipAddress {} ",
						usrName, usrIp);
			}
			// Deleting the file after a full parse keeps the next pass from reading the same
			// events again when the download fails.
			boolean result = f.delete();
			if (!result) {
				AdminManager.getLogger().debug("unable to delete file loginip.csv");
			}
		} catch (FileNotFoundException e) {
			AdminManager.getLogger().debug(
					"not found exception while updating cache {}", e);
		} catch (IOException e) {
			AdminManager.getLogger().debug(
					"IOException while updating cache {}", e);
		} catch (Exception e) {
			AdminManager.getLogger().debug("exception while updating cache {}",
					e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					AdminManager.getLogger().error(
							"IOException while updating the cache");
					AdminManager.getLogger().debug(
							"IOException while closing reader {}", e);
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					AdminManager.getLogger().error(
							"IOException while updating the cache");
					AdminManager.getLogger().debug(
							"IOException while closing input stream {}", e);
				}
			}
		}
	}

	private void logConnectionAvailibilityStatus() {
		AdminManager.getLogger().info("Check ssh server status in the AD server. Make sure the service is running.");
	}
}
