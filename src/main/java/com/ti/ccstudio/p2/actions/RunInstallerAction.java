/*
 * A p2 provisioning action that runs an update installer found in the install folder's downloads
 * directory, then reads the properties file the installer leaves behind and mirrors the feature
 * groups it lists into a local repository under downloads/featurerepo. Both execute overloads take
 * the same path: derive the paths, open the log, require a manifest, locate and copy the
 * installer, delete any old properties file, run the installer, then call createLocalRepo. The log
 * writer is a static field shared by every instance, and close() clears it at the end of each run.
 * undo deletes the featurerepo directory again.
 */
package com.ti.ccstudio.p2.actions;

import com.ti.ccstudio.p2.common.RunHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.internal.repository.tools.MirrorApplication;
import org.eclipse.equinox.p2.internal.repository.tools.RepositoryDescriptor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.ServiceReference;

public class RunInstallerAction extends ProvisioningAction {
	public final static String ID = "runInstaller";
	private final static String INSTALLFOLDER = "installFolder";
	private final static String UTILS = "utils";
	private final static String DOWNLOADS = "downloads";
	/**
	 * Prefixes of numbered keys in the properties file; entry 1 is read from ius_1, repos_1 and
	 * versions_1, entry 2 from ius_2, and so on.
	 */
	private final static String IUS = "ius_";
	private final static String REPOS = "repos_";
	private final static String VERSIONS = "versions_";
	/**
	 * Static, so all instances log through one writer; execute opens it and close() resets it to
	 * null.
	 */
	private static PrintWriter out = null;
	/**
	 * Set only while mirrorSource runs and reset to null in its finally block.
	 */
	IProvisioningAgent agent = null;
	private File eclipseDir;
	private FileWriter logFile;
	private String logFileName;
	private String repoDirName;
	private File updateInstaller;
	private String propertiesFileName;
	private String downloadsDirName;
	private String utilsDirName;
	private  IPath propertiesFile;


	/**
	 * Failures are reported through the returned ERROR status, not thrown. The installer is run
	 * with --list-updates true.
	 */
	@Override
	public IStatus execute(Map<String, Object> parameters) {

		// setLocalVariables must run before createLogFile, because the log file name is derived
		// from this folder.
		eclipseDir = new File((String) parameters.get(INSTALLFOLDER));
		setLocalVariables();
		createLogFile();
		String osName = System.getProperty("os.name").toLowerCase();
		boolean isMacOs = osName.startsWith("mac");

		try {
			File downloadsDir = new File(downloadsDirName);
			File newRepoDir = new File(repoDirName);
			File utilsDir = new File(utilsDirName);

			if(RunHelper.findManifest(out,downloadsDir) == false) {
				throw new Exception("No manifest file, can't continue");
			}
			// Copy over the update installer from downloads to utils folder
			updateInstaller = RunHelper.findUpdateInstaller(out, utilsDir, downloadsDir);
			if(updateInstaller != null) {
				// The installer is copied only when no file of that name is in utils yet.
				File utilFile = new File(utilsDir+File.separator+updateInstaller.getName());
				if(utilFile.exists() == false) {
					RunHelper.log(out, utilFile.getName()+ "does not exist, copying to utils folder");
					// On macOS the installer is an application bundle, so the whole directory is
					// copied.
					if (isMacOs) {
						FileUtils.copyDirectory(updateInstaller, utilFile);
					}
					else {
						RunHelper.copyFile(out, updateInstaller, utilFile);
					}
				}
			}
			else {
				throw new Exception("Can't find update installer, can't continue");
			}

			// The path is switched to the script inside the bundle only after the copy, so that
			// the copy above takes the full bundle.
			if (isMacOs) {
				RunHelper.log(out, updateInstaller.getAbsolutePath() + File.separator + "Contents" +  File.separator + 
						"MacOS" + File.separator + "installbuilder.sh");
				String updateInstallerStr = updateInstaller.getAbsolutePath() + File.separator + "Contents" +  File.separator + 
						"MacOS" + File.separator + "installbuilder.sh";
				updateInstaller = new File(updateInstallerStr);
				RunHelper.log(out, "using "+updateInstallerStr);
			}

			// Run the update installer
			String[] cmdArgs = new String[3];
			// Runs the file returned by findUpdateInstaller, or the script inside it on macOS.
			cmdArgs[0] = updateInstaller.getAbsolutePath();
			cmdArgs[1] = "--list-updates";
			cmdArgs[2] = "true";
			// The exit code is only logged. Success is judged solely by whether the properties
			// file exists afterwards, so a file left by an earlier run is removed first.
			propertiesFile.toFile().delete();
			RunHelper.RC rc = RunHelper.runCmd(cmdArgs,true);
			if (rc.cmds != null && rc.cmds.length > 0) {
				RunHelper.log(out, "Main: Find file to run "+cmdArgs[0]);
				for (int c = 0; c < rc.cmds.length; ++c) {
					RunHelper.log(out, "Main: exec cmdargs["+c+"] " + rc.cmds[c]);
				}
			}
			RunHelper.log(out, "Main: exit code "+rc.exitCode);

			File file = propertiesFile.toFile();

			if(file.exists() == false) {
				RunHelper.log(out, "UpdateInstaller didn't run, can't continue");
				throw new Exception("UpdateInstaller didn't run, can't continue");
			}

			createLocalRepo(newRepoDir, propertiesFile);
		} catch (IOException e) {
			RunHelper.log(out, "ioexception " + e.getMessage());
			e.printStackTrace();
			return new Status(IStatus.ERROR,"com.ti.ccstudio.p2.actions", "Cannot execute " + updateInstaller );
		}
		catch (Exception e){
			RunHelper.log(out, "general exception " + e.getMessage());
			e.printStackTrace();
			return new Status(IStatus.ERROR,"com.ti.ccstudio.p2.actions", "Cannot install, please check "+ logFileName + " for more details.");
		}
		finally
		{
			// Runs on the success path and both error paths, so the log is flushed and closed
			// before the status is returned.
			close();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Follows the same steps as the map-based execute, with three differences: it always copies
	 * the installer, it switches to the macOS script only inside the copy branch, and it runs the
	 * installer with no arguments.
	 */
	public IStatus execute(String installFolder) {
			eclipseDir = new File(installFolder);
			setLocalVariables();
			createLogFile();
			String osName = System.getProperty("os.name").toLowerCase();
			boolean isMacOs = osName.startsWith("mac");

			try {
				File downloadsDir = new File(downloadsDirName);
				File newRepoDir = new File(repoDirName);
				File utilsDir = new File(utilsDirName);

				if(RunHelper.findManifest(out,downloadsDir) == false) {
					throw new Exception("No manifest file, can't continue");
				}
				// Copy over the update installer from downloads to utils folder
				updateInstaller = RunHelper.findUpdateInstaller(out, utilsDir, downloadsDir);
				if(updateInstaller != null) {
					File utilFile = new File(utilsDir+File.separator+updateInstaller.getName());
					if (isMacOs) {
						FileUtils.copyDirectory(updateInstaller, utilFile);
						String updateInstallerStr = updateInstaller.getAbsolutePath() + File.separator + "Contents" +  File.separator + 
								"MacOS" + File.separator + "installbuilder.sh";
						updateInstaller = new File(updateInstallerStr);
						RunHelper.log(out, "using "+updateInstallerStr);
					}
					else {
						RunHelper.copyFile(out, updateInstaller, utilFile);
					}
				}
				else {
					throw new Exception("Can't find update installer, can't continue");
				}

				// Run the update installer
				String[] cmdArgs = new String[1];
				cmdArgs[0] = updateInstaller.getAbsolutePath();
				// Removes an old properties file so that its existence afterwards shows this run
				// produced it.
				propertiesFile.toFile().delete();
				RunHelper.RC rc = RunHelper.runCmd(cmdArgs,true);
				if (rc.cmds != null && rc.cmds.length > 0) {
					RunHelper.log(out, "Main: Find file to run "+cmdArgs[0]);
					for (int c = 0; c < rc.cmds.length; ++c) {
						RunHelper.log(out, "Main: exec cmdargs["+c+"] " + rc.cmds[c]);
					}
				}
				RunHelper.log(out, "Main: exit code "+rc.exitCode);

				File file = propertiesFile.toFile();

				if(file.exists() == false) {
					RunHelper.log(out, "UpdateInstaller didn't run, can't continue");
					throw new Exception("UpdateInstaller didn't generate properties file, can't continue");
				}

				createLocalRepo(newRepoDir, propertiesFile);
			} catch (IOException e) {
				RunHelper.log(out, "ioexception " + e.getMessage());
				e.printStackTrace();
				return new Status(IStatus.ERROR,"com.ti.ccstudio.p2.actions", "Cannot execute " + updateInstaller );
			}
			catch (Exception e){
				RunHelper.log(out, "general exception " + e.getMessage());
				e.printStackTrace();
				return new Status(IStatus.ERROR,"com.ti.ccstudio.p2.actions", "Cannot install, please check "+ logFileName + " for more details.");
			}
			finally {
				close();
			}
			return Status.OK_STATUS;
		}

	private void createLogFile() {
		try {
			// Opened in append mode, so each run adds to the same log. If this fails, out keeps
			// its previous value and only a console message is printed.
			logFile = new FileWriter(logFileName,true);
			// Autoflush is on, so each println is written out at once.
			out = new PrintWriter(logFile,true);
		} catch (IOException e) {
			System.out.println("Unable to create logfile " + logFileName + ":" + e.getMessage());
		}

	}

	/**
	 * For an install folder /opt/x this yields /opt/x/utils, /opt/x/downloads,
	 * /opt/x/downloads/featurerepo, /opt/x/downloads/ccs_p2_updates.properties and
	 * /opt/x/downloads/ccs_p2_updates.log.
	 */
	private void setLocalVariables()
	{
		utilsDirName = eclipseDir.getAbsolutePath() + File.separator + UTILS;
		downloadsDirName = eclipseDir.getAbsolutePath() + File.separator + DOWNLOADS;
		repoDirName = downloadsDirName + File.separator + "featurerepo";
		propertiesFileName = downloadsDirName + File.separator + "ccs_p2_updates.properties";
		logFileName = downloadsDirName + File.separator + "ccs_p2_updates.log";

		propertiesFile = new Path(propertiesFileName);
	}

	/**
	 * Returns an empty Properties when the file is missing. When reading fails, the error is
	 * logged and whatever was loaded so far is returned.
	 */
	private synchronized Properties loadProperties(IPath propertiesFilePath) {
		Properties properties = new Properties();
		File file = propertiesFilePath.toFile();
		if (file.exists()) {
			InputStream in = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				in = new BufferedInputStream(fis);
				/* Hold a shared lock on the file while reading it */
				FileChannel fc = fis.getChannel();
				// Takes a shared lock over the whole file for the duration of the read.
				FileLock fl = fc.lock(0, Long.MAX_VALUE, true);
				try {
					properties.load(in);
				} finally {
					// The lock is released before the stream is closed. Closing the buffered
					// stream also closes the underlying file stream.
					fl.release();
				}
			} catch (Exception e) {
				RunHelper.log(out, e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						//Ignore exception on close.
					}
				}
			}
		}
		return properties;
	}


	private void createLocalRepo(File repoDir, IPath propertiesFile) throws ProvisionException, URISyntaxException {
		repoDir.mkdirs();

		Properties properties  = loadProperties(propertiesFile);

		int i=1; 
		while (true) {
			String ius = properties.getProperty(IUS + i);
			String repo = properties.getProperty(REPOS + i);
			// versions_N is optional and may be null; it is passed on unchanged.
			String version = properties.getProperty(VERSIONS + i);
			//If either of these is null then we have run out of elements to mirror.
			if ( ius == null || repo == null ) {
				break;
			}
			
			//Split the comma-separated list of IUs to mirror from this source.
			List<String> iusList = new ArrayList<String>();
			// StringTokenizer skips empty tokens, so "a,,b" gives the two ids a and b.
			StringTokenizer iusST = new StringTokenizer(ius,",");
			while(iusST.hasMoreTokens()) {
				String iu = iusST.nextToken();
				iusList.add(iu);
			}

			// Each entry gets its own call, and with it its own provisioning agent.
			mirrorSource(repo, iusList, version, repoDir);
			i++;
		}
	}

	@Override
	public IStatus undo(Map<String, Object> parameters)
	{
		eclipseDir = new File((String) parameters.get(INSTALLFOLDER));
		// Builds the featurerepo path directly rather than through setLocalVariables. The result
		// of the delete is ignored and OK is always returned.
		File repoDir = new File(eclipseDir.getAbsolutePath() + File.separator + DOWNLOADS + File.separator + "featurerepo");
		deleteDirectory(repoDir);
		return Status.OK_STATUS;
	}

	/**
	 * Each call creates a new provisioning agent from the OSGi service, and stops the agent and
	 * gives the service back at the end, also when it returns early or throws. When no provider is
	 * available, the method returns early without mirroring.
	 */
	private void mirrorSource(String repo, List<String> iusList, String version, File repoDir) throws ProvisionException, URISyntaxException {
		List<IInstallableUnit> ius = null;
		Collection<? extends IInstallableUnit> featureIU = null;
		RepositoryDescriptor destinationRepo = new RepositoryDescriptor();
		// Every IU in this call is mirrored into this one destination.
		destinationRepo.setLocation(repoDir.toURI());

		// Create provisioning agent
        ServiceReference<?> serviceRef = Activator.scontext.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
        IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator.scontext.getService(serviceRef);

        try {
        if (agentProvider != null){
            agent = agentProvider.createAgent(null);
        }
        else{
        	if (serviceRef == null)
        		RunHelper.log(out, "Could not Service reference: " + IProvisioningAgentProvider.SERVICE_NAME);
        	if (agentProvider == null)
        		RunHelper.log(out, "Could not retrieve agent provider");
            return;
        }

		if ( agent != null ) {
			for(String iu : iusList) {
				//Append the feature group suffix when it is missing
				if (!iu.matches(".*.feature.group$")) {
					iu = iu.concat(".feature.group");
				}
	    		MirrorApplication mirror = new MirrorApplication();
	    		URI featureLocation = new URI(repo);

	    		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
	    		// The source repository is loaded again for each IU and removed again in the
	    		// finally below.
	    		IMetadataRepository metadataRepo = metadataManager.loadRepository(featureLocation, new NullProgressMonitor());

	    		try {
	    			RepositoryDescriptor sourceRepo = new RepositoryDescriptor();
	    			sourceRepo.setLocation(featureLocation);
	    			mirror.addSource(sourceRepo);
	    			//Need to get the IU of the feature group so that we can use the mirror application to download it.
	    			if(!"".equals(version)) {
	    				featureIU = metadataRepo.query(QueryUtil.createIUQuery(iu, Version.create(version)), new NullProgressMonitor()).toSet();
	    			}
	    			else {
	    				featureIU = metadataRepo.query(QueryUtil.createIUQuery(iu), new NullProgressMonitor()).toSet();
	    			}
	    			// The query result may hold zero, one or several IUs, and all of them are
	    			// handed to the mirror.
	    			ius = new ArrayList<IInstallableUnit>(featureIU);
	    			mirror.addDestination(destinationRepo);
	    			mirror.setSourceIUs(ius);
	    			mirror.setRaw(true);

	    			try {	
	    				IStatus status = mirror.run(new NullProgressMonitor());

	    				// A failed mirror is only logged: the loop moves on to the next IU and
	    				// nothing is reported back to createLocalRepo.
	    				if (!status.isOK()) {
	    					for (IStatus stat : status.getChildren()) {
	    						RunHelper.log(out, "Unable to complete mirror for " + ius + ": " + stat.getMessage());
	    					}
	    				} else {
	    					RunHelper.log(out, "Mirrored " + ius + ": " + status.getMessage());
	    				}
	    			}
	    			catch (NullPointerException e) {
	                	RunHelper.log(out, "caught a nullpointer exception: " + e.getMessage());
	                	e.printStackTrace();
	            	}
	    		} finally {
	    			// In a finally block, so the manager drops the source repository even when the
	    			// query or the mirror throws.
	    			metadataManager.removeRepository(featureLocation);
	    		}
			}
		} else {
			RunHelper.log(out, "Could not create agent");
		}
		} finally {
		// Stopping the agent here covers early returns and exceptions alike.
		if (agent != null) {
			agent.stop();
			agent = null;
		}
		//Release the provisioning agent Service 
		Activator.scontext.ungetService(serviceRef); 
		}
	}
	
	/**
	 * Deletes the tree depth first and returns the result of deleting path itself. For a path that
	 * does not exist, this is the false returned by File.delete.
	 */
	public static boolean deleteDirectory(File path)
    {
        if( path.exists() )
        {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++)
          {
             if(files[i].isDirectory())
             {
               deleteDirectory(files[i]);
             }
             else
             {
               files[i].delete();
             }
          }
        }
        return( path.delete() );
    }
	
	/**
	 * After a close, out is null, so calling this again does nothing and the next createLogFile
	 * opens a new writer.
	 */
	public static void close() {
		if (out != null) {
			out.flush();
			out.close();
			out = null;
		}
	}

}
