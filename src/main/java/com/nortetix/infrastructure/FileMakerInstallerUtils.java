package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileMakerInstallerUtils {
	
	private final static Logger log = Logger.getLogger(FileMakerInstallerUtils.class.getName());
	private final static boolean isOSX = Platform.current == Platform.mac;
	
	private File fmServerHome;
	/**
	 * Home of the Web Publishing Engine.
	 */
	private File wpeHome; 
	
	/**Where to copy all .war files when creating a web app. container.*/
	private File webApps;
	private int version;
	private File jkConfigFile;
	private static final String CR = System.getProperty("line.separator");
	
	/**Where Tomcat is installed on OSX. (May be of no real use in Windows, but is stored here since this should be a complete reference to Where Things Are.)*/
	private File  tomcatDir;
	
	public int getVersion() {
		return version;
	}
	
	/**
	 * Return the home directory of the users installed copy of FileMaker Server. 	Cache this value. 
	 */
	public final File getFmServerHome() throws FileMakerConfigurationException {
		// The result is cached. version is set here only by the folder search; a registry hit
		// leaves it unchanged.
		if (fmServerHome == null ) { 
			//we assume this is a Server machine if we're being run...
			
			if (!isOSX) {
				try {
					String fmServerPath;
					
					// try the newest version first, falling back to older versions if not found
					
					try {
						// Keys are tried newest first. A miss on 8.0, or any other failure, lands
						// in the catch below, and the standard folders are searched instead.
						fmServerPath = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\12.0\\Services", "InstallLocation");
					} catch (NoSuchRegistryEntryException e) {
						try {
							fmServerPath = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\11.0\\Services", "InstallLocation");
						} catch (NoSuchRegistryEntryException e1) {
						
							try {
								fmServerPath = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\10.0\\Services", "InstallLocation");
							} catch (NoSuchRegistryEntryException e2) {
					
								try {
									fmServerPath = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\9.0\\Services", "InstallLocation");
								} catch (NoSuchRegistryEntryException e3) {
									fmServerPath = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\8.0\\Services", "InstallLocation");
								}
							}				
						}
					}

				
					File candidate = new File(fmServerPath);
					// A registry path that is not an existing directory is not cached; the folder
					// search below runs instead.
					if (candidate.exists() && candidate.isDirectory()) {
						fmServerHome = candidate;
						return fmServerHome;
					}
					
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not determine FileMaker Server location from registry; will check standard locations");
				}
			}
			
			File programsDir;
			if (isOSX) {
				programsDir = new File("/Library");
			} else {
				String PROGRAM_FILES_DRIVE_AND_FOLDER = System.getenv("PROGRAMFILES");
				String PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT = System.getenv("PROGRAMFILES(X86)");

				// Program Files (x86) wins whenever that variable is set and the folder exists.
				if (PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT != null && new File(PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT).exists()) {
					PROGRAM_FILES_DRIVE_AND_FOLDER = PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT;
				}

				File programsBaseDir = new File(PROGRAM_FILES_DRIVE_AND_FOLDER);
				programsDir = new File(programsBaseDir, "FileMaker");
			}
			File fmCandidate;
			fmCandidate = new File(programsDir, "FileMaker Server");
			// "FileMaker Server" counts as version 8 and "FileMaker Server 7" as version 7. If
			// neither exists, this throws.
			if (fmCandidate.exists()) {
				version = 8;
				fmServerHome = fmCandidate;
			} else {
				fmCandidate = new File(programsDir, "FileMaker Server 7");
				if (fmCandidate.exists()) {
					version = 7;
					fmServerHome = fmCandidate;
				} else {
					throw new FileMakerConfigurationException("FileMaker Server is not installed on this computer, or cannot be found");
				}
			}
			
		}
		
		return fmServerHome;
	}

	
	/**
	 * Get the home of the Web Publishing Engine. 
	 * Cache this value.
	 */
	public final File getWpeHome() throws FileMakerConfigurationException {
		if (wpeHome == null) {
			File fmServerHome = getFmServerHome();
		
			File webCandidate = new File(fmServerHome, "Web Publishing");
			if (!webCandidate.exists()) {
				throw new FileMakerConfigurationException("The Web Publishing Engine is not installed; there is no web publishing directory at "+webCandidate.getAbsolutePath());
			} else {
				wpeHome = webCandidate;
			}
			
			//ok now figure out WHICH WPE stuff is installed
			tomcatDir = new File(wpeHome, "publishing-engine/jwpc-tomcat");
			// Layouts are checked newest first: jwpc-tomcat gives 12 with the tomcat folder itself
			// as webApps, and cwpe-tomcat gives 9 with its bin folder. jakarta-tomcat keeps
			// whatever version getFmServerHome set.
			if (tomcatDir.exists()) {
				version = 12;
				webApps = tomcatDir;
			} else {
				tomcatDir = new File(wpeHome, "publishing-engine/cwpe-tomcat");
				if (tomcatDir.exists()) {
					version = 9;
					webApps = new File(tomcatDir, "bin");
				} else {
					tomcatDir = new File(wpeHome, "jakarta-tomcat");
					if (tomcatDir.exists()) {
						webApps = new File(tomcatDir, "webapps");
					} else {
						throw new FileMakerConfigurationException("The Web Publishing Engine is installed, but damaged. There is no tomcat directory at "+tomcatDir.getAbsolutePath());
					}
				}
			}
		}
		
		return wpeHome;
	}
	
	/**
	 * Null until getWpeHome has run.
	 */
	public File getTomcatDir() {
		return tomcatDir;
	}
	
	/**
	 * Where the WPE JK mount configuration file is; check that it exists.
	 */
	public final File getJKFile() throws FileMakerConfigurationException {
		if (jkConfigFile == null) {
			File wpeHome = getWpeHome();
			
			//for FMS >=9, the config lives in the admin helper folder
			File adminWebFolder;
			// version is set by getWpeHome (12 or 9) or by the folder search in getFmServerHome (8
			// or 7), so getWpeHome must run before this test. A registry match leaves version at 0
			// unless getWpeHome then finds a jwpc or cwpe folder.
			if (version >= 9) {
				// Reads the fmServerHome field, which getWpeHome has already filled through
				// getFmServerHome.
				adminWebFolder = new File(fmServerHome, "Admin/admin-helper/WEB-INF/conf");
			} else {
				adminWebFolder = new File(wpeHome, "web-configuration/WEB-INF/conf");
			}
			File jkCandidate;
			if (isOSX) {
				if (version >= 12) {
					jkCandidate = new File(adminWebFolder, "mod_proxy.conf");
				} else {
					if (version >= 9) {
						jkCandidate = new File(adminWebFolder, "mod_jk.conf");
					} else {
						jkCandidate = new File(adminWebFolder, "mod_jk_paths.conf");				
					}
				}
			} else {
				jkCandidate = new File(adminWebFolder, "uriworkermap.properties");
			}
			
			if (!jkCandidate.exists()) {
				throw new FileMakerConfigurationException("Web Publishing is not deployed and not integrated with webserver.\n\nIf you're using FMS 9, please run the Deployment Assistant. Could not locate JK mount config file at "+jkCandidate.getAbsolutePath());
			}
			
			jkConfigFile = jkCandidate;
		}
		
		return jkConfigFile;
	}

	
	/**
	 * Get the WebApps directory in the WPE.
	 * @throws FileMakerConfigurationException 
	 */
	public final File getWebApps() throws FileMakerConfigurationException {
		// Called only so that webApps gets filled in.
		getWpeHome();
		return webApps;
	}
	
	/**
	 *Insert the mount points into the JK Configuration file. (Actually worker map file in Windows.)  
	 *  The comparison is CASE SENSITIVE
	 *  
	 *@param mountPoints The list of URI paths to load, NOT beginning with "/" and NOT ending with "/"
	 *@param add If true, the mountpoints will be written. 
	 *  If false, they will be removed. 
	 *  If false (remove instead of add), do not check if they already exist
	 */
	public final void writeJKMounts(List<String> mountPoints, boolean add) throws FileMakerConfigurationException, IOException {
		
		/* strategy is to read the jk file in,
		 * append or strip our mount lines,
		 * then write it back out
		 */
		
		if (add) {
			
			// When adding, only mount points not already present are written. If all are present,
			// the file is neither backed up nor rewritten.
			mountPoints = checkExistingMounts(mountPoints);
			if (mountPoints.isEmpty()) {
				log.log(Level.INFO, "Already mounted from a previous installation");
				return;
			}
		}
		
		File jkFile = getJKFile();
		
		// The backup sits beside the config and is named after it plus ".bak". It is made before
		// any change is written.
		File backupFile = IOUtils.ensureUniqueFilename(new File(jkFile.getParentFile(), jkFile.getName() + ".bak"));
		
	
		IOUtils.copyFile(jkFile, backupFile);
		
		String jkSettings = IOUtils.fileAsString(jkFile);
		
		if (add) {
			String whichWorker = version >= 12 ? "jwpc" : "cwpe"; 
			
			if (isOSX) {
				if (jkFile.getName().equals("mod_proxy.conf")) {
					for (String mountPoint: mountPoints) {
						jkSettings+= CR+"ProxyPass /"+mountPoint+" ajp://127.0.0.1:16021/"+mountPoint;
						jkSettings+= CR+"ProxyPassReverse /"+mountPoint+" ajp://127.0.0.1:16021/"+mountPoint;
					}
				} else {
					String mountCommand;
					// The directive's capitalisation depends on the version: JKFmMount before 9,
					// JkFmMount from 9 on.
					mountCommand = version < 9 ? "JKFmMount" : "JkFmMount";
					for (String mountPoint: mountPoints) {
						jkSettings+= CR+mountCommand+" /"+mountPoint+" "+whichWorker;
						// Two lines per mount: one for the bare path and one for everything below
						// it.
						jkSettings+= CR+mountCommand+" /"+mountPoint+"/* "+whichWorker;
					}
				}
			} else {
				for (String mountPoint: mountPoints) {
					jkSettings+= CR+"/"+mountPoint+"="+whichWorker;
					jkSettings+= CR+"/"+mountPoint+"/*="+whichWorker;
				}
			}
		} else {
			StringBuilder newContents = new StringBuilder(jkSettings.length());
			BufferedReader br = new BufferedReader( new StringReader(jkSettings) );
			String eachLine; 
			while( (eachLine = br.readLine()) != null) {
				boolean includeLine = true;
				for (String mountPoint: mountPoints) {
					// Removal drops the lines that mount the path, case-sensitive. For example,
					// "app" does not remove a line for "/myapp".
					if (isMountLine(eachLine, mountPoint)) {
						includeLine = false;
					}
				}
				if (includeLine) {
					// Kept lines are rejoined with the platform separator and no trailing
					// separator, so the file's original line endings are not preserved.
					if (newContents.length() > 0) {
						newContents.append(CR);
					}
					newContents.append(eachLine);
				}
			}
			jkSettings = newContents.toString();
		}
		
		if (isOSX) {
			/* Pipe the new contents through authopen, which writes the file
			 * with the user's authorization.
			 */
			
			log.log(Level.INFO, "using authopen command.");
			String[] cmds = new String[] { "/usr/libexec/authopen", "-w", jkFile.getAbsolutePath() };
			Process process = Runtime.getRuntime().exec(cmds);
			
			OutputStream out = process.getOutputStream();
			try {
				// authopen -w takes the new contents from its standard input. The stream must be
				// closed so it sees end of input before waitFor.
				out.write(jkSettings.getBytes("utf-8"));
			} finally {
				out.close();
			}
			
			try {
				int result = process.waitFor();
				if (result != 0) {
					String errorMessage = IOUtils.inputStreamAsString(process.getErrorStream());
					throw new IOException("Could not write to configuration file at "+jkFile.getAbsolutePath()+": "+errorMessage);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Process was interrupted while writing to JkConfiguration file");
			}
			
			
			
			
		} else {
			// On Windows the file is deleted and recreated before it is written. Between those
			// steps the config is missing or empty. Either failure throws, leaving the .bak copy
			// made above.
			boolean deleteSuccess = jkFile.delete();
			if (!deleteSuccess) {
				throw new RuntimeException("Could not delete the JK file at "+jkFile.getAbsolutePath());
			}
			boolean createSuccess = jkFile.createNewFile();
			if (!createSuccess) {
				throw new RuntimeException("Could not create new JK file at "+jkFile.getAbsolutePath());
			}
			
				
			FileOutputStream out = new FileOutputStream(jkFile);
			ByteArrayInputStream in = new ByteArrayInputStream(jkSettings.getBytes("utf-8"));
			try {
				IOUtils.writeInputToOutput(in, out, 8192);
			} finally {
				in.close();
				out.close();
			}
			
		}
		
		if (add) {
			//validate that each essential line was added
			List<String> remainingMounts = checkExistingMounts(mountPoints);
			if (!remainingMounts.isEmpty()) {	
				throw new RuntimeException("An error occurred; these mount points were not written: "+remainingMounts);
			}
		}
	}
	
	/**
	 * Read the config file to see which mount points already exist.
	 * The passed list is not modified.
	 * 
	 * @param mountPoints The mount points to search for, with case-sensitive comparison
	 * @return The subset of mountPoints that were not found.
	 */
	public final List<String> checkExistingMounts(List<String> mountPoints) throws FileMakerConfigurationException, IOException {
		List<String> result = new ArrayList<String>(mountPoints);
		BufferedReader br = new BufferedReader(new FileReader( getJKFile() ));
		try {
			String eachLine; 
			// Reading stops as soon as every mount point has been matched. Matching is a
			// case-sensitive test of the mounted path on each line.
			while( (eachLine = br.readLine()) != null && result.size() > 0) {
				ListIterator<String> it = result.listIterator();
				while (it.hasNext()) {
					if (isMountLine(eachLine, it.next())) {
						it.remove();
					}
				}
			}
		} finally {
			br.close();
		}
		return result;
	}

	/**
	 * Whether an uncommented line mounts "/"+mountPoint or "/"+mountPoint+"/*", as the first word
	 * ("/app=jwpc") or after a directive ("ProxyPass /app ajp://...", "JkFmMount /app/* jwpc").
	 */
	private static boolean isMountLine(String line, String mountPoint) {
		return line.matches("\\s*([^#\\s]\\S*\\s+)?/" + Pattern.quote(mountPoint) + "(/\\*)?[\\s=].*");
	}
	
	/**
	 * Copy all the files in this folder to the target destination. 
	 *	
	 * @param srcDir the source directory
	 * @param dest the destination directory
	 * @throws IOException
	 */
	public final void copyDirectory(File srcDir, File dest) throws IOException {
		try {
			IOUtils.copyDirectory(srcDir, dest);
		} catch (FileNotFoundException e) {
			// Only a FileNotFoundException whose message contains "Access is denied" becomes the
			// administrator message. Any other is rethrown unchanged.
			if (e.getMessage().contains("Access is denied")) {
				IOException ioe = new IOException("Can't write to the installation directory, please make sure you are logged in with an administrative account.");
				ioe.initCause(e);
				throw ioe;
			} else {
				throw e;
			}            
		}			
	}
	
	/** Restart the OS Web Server, if you can.
	 * @throws IOException  */
	public void restartWebServer() throws IOException {
		// Uses "apachectl graceful" on Mac and IISReset on Windows. Command failure and
		// interruption both surface as IOException with the cause attached.
		try {
			if (isOSX) {
				String[] cmds = new String[] { "apachectl", "graceful" };
				ProcessUtils.doShellCommand(cmds, null, null);
			} else {
				String[] cmds = new String[] { "IISReset" };
				ProcessUtils.doShellCommand(cmds, null, null);
			}
		} catch (ProcessExecutionException e) {
			IOException ioe = new IOException("Could not restart web server: "+e.toString());
			ioe.initCause(e);
			throw ioe;
		} catch (InterruptedException e) {
			IOException ioe = new IOException("Process was interrupted while waiting for web server to restart.");
			ioe.initCause(e);
			throw ioe;
		}
	}
	
}
