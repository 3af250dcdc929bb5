/*
 * Creates a local WebSphere configuration model and finds the profile, cell, node and server
 * configuration directories on disk. Most methods briefly override JVM system properties such as
 * WAS_HOME and user.install.root before calling the WebSphere profile or config-service APIs. A
 * finally block then restores each old value, or removes the property if it had none. Profile
 * locations are cached in a static list that getProfileLocation fills and deleteProfile clears.
 * The directory lookups form a chain (server, then node, then cell, then profile), and each level
 * takes the first child directory that holds the expected marker files.
 */
package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.models.config.init.ConfigInit;
import com.ibm.ws.ast.st.common.core.internal.jmx.ProfileLocationKey;
import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;
import com.ibm.ws.sm.workspace.WorkSpace;
import com.ibm.ws.sm.workspace.WorkSpaceManagerFactory;
import com.ibm.wsspi.profile.WSProfile;
import com.ibm.wsspi.profile.WSProfileException;
import com.ibm.wsspi.profile.registry.Profile;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/*******************************************************************************
 * Helper for loading the WebSphere configuration model.
 *******************************************************************************/
public class WASConfigModelHelper {

	/**
	 * The one local model handed out so far; while it is non-null, createLocalConfigModel throws
	 * until releaseLocalConfigModel clears it.
	 */
	private static WASConfigModel localConfigModel = null;
	
	/** Cache the computed profile locations. */
	private static List profileLocationCache = new ArrayList();

	static {
		try {
			// Runs once when the class loads, before any method here; a failure is only logged, so
			// the class still loads.
			ConfigInit.init();
		} catch (Throwable t) {
			Logger.println(0, WASConfigModelHelper.class, "WASConfigModuleHelper.staticInitializer", "Cannot init the config.", t);
		}
	}
		
	/**
	 * Creates local configuration model by loading the local configuration
	 * service.
	 * 
	 * @param curProfileDir
	 *            the current profile directory
	 * @return the local configuration model
	 * @throws InstantiationException
	 *             if a local configuration model is already in use
	 */
	public static WASConfigModel createLocalConfigModel(String curProfileDir) throws InstantiationException {
		// Enforces a single local model; the caller must release the current one before asking for
		// another.
		if (localConfigModel != null) {
			throw new InstantiationException("Cannot create local config model since one is already in used.");
		}
		// A null directory returns null instead of throwing, so callers must handle both a null
		// result and the InstantiationException.
		if (curProfileDir == null) {
			Logger.println(1, WASConfigModelHelper.class, "createConfigService()", "Cannot create config service: curProfileDir=" + curProfileDir);
			return null;
		}
		// The trailing separator lets "config" be appended directly, e.g. "D:/test" becomes
		// "D:/test/" and the repository root becomes "D:/test/config".
		curProfileDir = FileUtil.ensureEndingPathSeparator(curProfileDir, true);
		// The three prior property values are captured here so the finally block can put them back
		// exactly, including their absence.
		Properties systemProps = System.getProperties();
		String standaloneOv = systemProps.getProperty("com.ibm.ws.management.standalone");
		String repository_root = systemProps.getProperty("was.repository.root");
		String user_install_root = systemProps.getProperty("user.install.root");

		WASConfigModel answer = null;
		// The caller's context class loader is saved so it can be restored after the config
		// service is created.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread currentThread = Thread.currentThread();
			// While the config service is looked up or created, the context loader is the one that
			// loaded this class.
			currentThread.setContextClassLoader(WASConfigModelHelper.class.getClassLoader());
			// These overrides point the config service at the given profile's config directory in
			// standalone mode; they last only until the finally block.
			systemProps.put("com.ibm.ws.management.standalone", "true");
			systemProps.put("was.repository.root", curProfileDir + "config");
			systemProps.put("user.install.root", curProfileDir);

			// An existing config service from the factory is reused; a new local one is created
			// only when none exists yet.
			ConfigService configService = ConfigServiceFactory.getConfigService();
			// If there's no one exists so far, create a new one.
			if (configService == null) {
				Properties localServiceProps = new Properties();
				localServiceProps.setProperty("location", "local");
				// The first argument and the "location"="local" property request a local service
				// rather than a connection to a running server.
				configService = ConfigServiceFactory.createConfigService(true, localServiceProps);
				Logger.println(2, WASConfigModelHelper.class, "createConfigService()", "Config service created scuccessfully.");
			}
			// The model receives the original standalone and repository-root values, not the
			// overrides, and the static field is set only if construction succeeds, so after a
			// failure a later call can try again.
			answer = localConfigModel = new WASConfigModel(configService, createLocalConfigSession(curProfileDir), standaloneOv, repository_root);
		} catch (Throwable t) {
			// Every Throwable is swallowed here; the caller sees only a null return.
			Logger.println(1, WASConfigModelHelper.class, "createConfigService()", "Failed to create the config service ", t);
		} finally {
			// If the saved loader was null, the loader set above stays in place on this thread.
			if (classLoader != null) {
				Thread.currentThread().setContextClassLoader(classLoader);
			}
			// Each property is removed rather than set when it had no prior value, so the
			// overrides do not linger in the JVM.
			if (standaloneOv == null) {
				systemProps.remove("com.ibm.ws.management.standalone");
			} else {
				systemProps.put("com.ibm.ws.management.standalone", standaloneOv);
			}
			if (repository_root == null) {
				systemProps.remove("was.repository.root");
			} else {
				systemProps.put("was.repository.root", repository_root);
			}
			if (user_install_root == null) {
				systemProps.remove("user.install.root");
			} else {
				systemProps.put("user.install.root", user_install_root);
			}
		}

		return answer;
	}

	/**
	 * Create the session for the local configuration model.
	 * 
	 * @param curProfileDir
	 *            the current profile directory
	 * @return the session for the local configuration model, or a default
	 *         session if none could be created
	 */
	private static Session createLocalConfigSession(String curProfileDir) {
		// Without a directory there is no workspace root, so an unconfigured default Session is
		// returned instead of null.
		if (curProfileDir == null) {
			Logger.println(1, WASConfigModelHelper.class, "createLocalConfigSession()", "Cannot create a local config session. The default sesssion is used.");
			return new Session();
		}
		Properties localProperties = new Properties();
		// The workspace root is the profile's config directory, the same path used as the
		// repository root during model creation.
		String rootPath = FileUtil.ensureEndingPathSeparator(curProfileDir, true) + "config";
		// "tools" followed by the current time in milliseconds gives each call its own workspace
		// user id.
		localProperties.setProperty("workspace.user.id", "tools" + System.currentTimeMillis());
		localProperties.setProperty("workspace.root", rootPath);
		localProperties.setProperty("workspace.repository.adapter", "com.ibm.ws.sm.workspace.impl.WorkSpaceSelfRepositoryAdapter");
		WorkSpace workspace = null;
		Session session = null;
		try {
			// Any failure from the workspace manager falls into the catch below and yields a
			// default session.
			workspace = WorkSpaceManagerFactory.getManager().getWorkSpace(localProperties);
			if (workspace != null) {
				// The session is tied to the workspace through its user name.
				session = new Session(workspace.getUserName(), true);
			} else {
				Logger.println(1, WASConfigModelHelper.class, "createLocalConfigSession()", "Cannot create workspace. The default sesssion is used.");
			}
		} catch (Throwable t) {
			Logger.println(1, WASConfigModelHelper.class, "createLocalConfigSession()", "Cannot create a local config session. The default sesssion is used.", t);
			session = new Session();
		}
		// Covers the null-workspace branch, so this method never returns null.
		if (session == null) {
			session = new Session();
		}
		return session;
	}

	/**
	 * Delete the WAS profile.
	 * 
	 * @param installLocation
	 *            the WebSphere installation root directory
	 * @param profileName
	 *            the WAS profile name
	 * @return the result code of the delete action; 0 on success
	 */
	public static synchronized int deleteProfile(String installLocation, String profileName) {
		Logger.println(2, WASConfigModelHelper.class, "deleteProfile()", "Deleting the WAS profile name: wasInstallRoot" + installLocation + ", profileName=" + profileName);
		// Stays 1 when the arguments are invalid or an exception is thrown before delete returns,
		// so only a real 0 from WSProfile.delete means success.
		int result = 1;

		// Check the profile name and installLocation.
		if (profileName != null && installLocation != null && (new File(installLocation)).exists()) {
			String was_home_ov = null;
			String user_install_root_ov = null;
			Properties systemProps = System.getProperties();
			ClassLoader classLoader = null;
			try {
				classLoader = Thread.currentThread().getContextClassLoader();
				// The new URLClassLoader has no URLs of its own and delegates to the current
				// loader, so the delete runs under a fresh child context loader.
				Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], classLoader));
				was_home_ov = systemProps.getProperty("WAS_HOME");
				user_install_root_ov = systemProps.getProperty("user.install.root");
				// The profile API reads both properties, so both point at the install root for the
				// length of the delete.
				systemProps.put("WAS_HOME", installLocation);
				systemProps.put("user.install.root", installLocation);

				// Called with an empty argument map.
				result = WSProfile.delete(profileName, new HashMap());
				// Check if profile deleted successfully
				if (result == 0) {
					// Evicts the cached location so a later getProfileLocation queries the
					// registry again instead of returning the deleted profile's path.
					profileLocationCache.remove(ProfileLocationKey.create(installLocation, profileName, null));
					Logger.println(2, WASConfigModelHelper.class, "deleteProfile()", "Profile deleted successfully.");
				} else if (result == 1 || result == 2) {
					// Codes 1 and 2 are logged as a failed deletion and any other non-zero code as
					// unknown; all are returned to the caller unchanged.
					Logger.println(2, WASConfigModelHelper.class, "deleteProfile()", "Profile cannot be deleted successfully: " + result);
				} else {
					// Any other result code
					Logger.println(2, WASConfigModelHelper.class, "deleteProfile()", "Profile deletion unknown result: " + result);
				}
			} catch (WSProfileException e) {
				Logger.println(1, WASConfigModelHelper.class, "deleteProfile()", "Cannot delete the profile.", e);
			} catch (Throwable t) {
				Logger.println(1, WASConfigModelHelper.class, "deleteProfile()", "Failed to delete the profile.", t);
			} finally {
				// Properties are restored before the class loader, and each one is removed if it
				// had no prior value.
				if (was_home_ov == null) {
					systemProps.remove("WAS_HOME");
				} else {
					systemProps.put("WAS_HOME", was_home_ov);
				}
				if (user_install_root_ov == null) {
					systemProps.remove("user.install.root");
				} else {
					systemProps.put("user.install.root", user_install_root_ov);
				}
				if (classLoader != null) {
					Thread.currentThread().setContextClassLoader(classLoader);
				}
			}
		}
		return result;
	}
	
	/**
	 * Gets the cell-level location under a WAS profile directory.
	 * 
	 * @param wasProfileDir
	 *            the WAS profile directory
	 * @param profileName
	 *            the WAS profile name
	 * @return the cell-level configuration location under the WAS profile directory.
	 */
	public static String getCellLevelLocation(String wasProfileDir, String profileName) {
		// The first parameter is passed on as the install location for the profile lookup.
		String profileLocation = getProfileLocation(wasProfileDir, profileName);
		boolean cellLocationIsVerified = false;
		IPath cellPath = null;
		if (profileLocation != null) {
			// Get all potential cell directories.
			cellPath = new Path(profileLocation).append("config").append("cells");
			try {
				File cellFile = new File(cellPath.toString());
				if (cellFile.exists() && cellFile.isDirectory()) {
					File[] cellCandidates = cellFile.listFiles();
					if (cellCandidates != null) {
						// The loop stops at the first child holding both "nodes" and "cell.xml";
						// which one comes first depends on File.listFiles, whose order is not
						// specified.
						for (int i = 0; !cellLocationIsVerified && (i < cellCandidates.length); i++) {
							IPath tempCellPath = cellPath.append(cellCandidates[i].getName());
							if (verifyDirectory(tempCellPath, new String[] { "nodes", "cell.xml" })) {
								cellLocationIsVerified = true;
								// cellPath changes only on a match; if none matches, the flag
								// stays false and null is returned even though cellPath is
								// non-null.
								cellPath = tempCellPath;
							}
						}
					} else {
						Logger.println(2, WASConfigModelHelper.class, "getCellLevelLocation()", "Cannot find the cell location since the directory is empty: cellPath=" + cellPath);
					}
				} else {
					Logger.println(2, WASConfigModelHelper.class, "getCellLevelLocation()", "Cannot find the cell location since the directory does not exist: cellPath=" + cellPath);
				}
			} catch (Exception e) {
				Logger.println(1, WASConfigModelHelper.class, "getCellLevelLocation()", "Profile location is not found for the given runtime: path=" + cellPath, e);
			}
		} else {
			Logger.println(1, WASConfigModelHelper.class, "getCellLevelLocation()", "Profile location is not found for the given runtime.");
		}
		// E.g. profile "/opt/p1" with cell directory "c1" holding nodes and cell.xml returns
		// "/opt/p1/config/cells/c1"; otherwise null.
		return cellLocationIsVerified && cellPath != null ? cellPath.toString() : null;
	}

	/**
	 * Verify the directory.
	 * 
	 * @param tempCellPath
	 *            the directory to be verified
	 * @param fileList
	 *            the <code>String</code> array of required files under the
	 *            directory to be verified
	 * @return true if the directory is verified successfully;
	 *         false if the verification fails
	 */
	private static boolean verifyDirectory(IPath tempCellPath, String[] fileList) {
		// A missing or null directory fails before any child is checked.
		if (tempCellPath == null || !tempCellPath.toFile().exists())
			return false;
		boolean verified = true;
		// Checks entries from last to first and stops at the first missing one; a null or empty
		// list passes whenever the directory exists. E.g. {"nodes","cell.xml"} checks cell.xml,
		// then nodes.
		int i = fileList == null ? 0 : fileList.length;
		while (verified && --i >= 0) {
			verified = tempCellPath.append(fileList[i]).toFile().exists();
		}
		return verified;
	}

	/**
	 * Gets the node-level location under a WAS profile directory.
	 * 
	 * @param wasProfileDir
	 *            the WAS profile directory
	 * @param profileName
	 *            the WAS profile name
	 * @return the node-level configuration location under the WAS profile directory.
	 */
	public static String getNodeLevelLocation(String wasProfileDir, String profileName) {
		// Node lookup builds on the verified cell directory, so it returns null whenever the cell
		// lookup does.
		String cellLocation = getCellLevelLocation(wasProfileDir, profileName);
		String node_relative_path = "nodes";
		boolean nodeLocationIsVerified = false;
		IPath nodePath = null;
		if (cellLocation != null) {
			nodePath = new Path(cellLocation).append(node_relative_path);
			try {
				File nodeFile = new File(nodePath.toString());
				if (nodeFile.exists() && nodeFile.isDirectory()) {
					File[] nodeCandidates = nodeFile.listFiles();
					if (nodeCandidates != null) {
						// The first child of <cell>/nodes that holds both "servers" and "node.xml"
						// is taken.
						for (int i = 0; !nodeLocationIsVerified && (i < nodeCandidates.length); i++) {

							IPath tempNodePath = nodePath.append(nodeCandidates[i].getName());
							if (verifyDirectory(tempNodePath, new String[] { "servers", "node.xml" })) {
								nodeLocationIsVerified = true;
								nodePath = tempNodePath;
							}
						}
					} else {
						Logger.println(2, WASConfigModelHelper.class, "getNodeLevelLocation()", "Cannot find the cell location since the directory is empty: nodePath=" + nodePath);
					}
				} else {
					Logger.println(2, WASConfigModelHelper.class, "getNodeLevelLocation()", "Cannot find the cell location since the directory does not exist: nodePath=" + nodePath);
				}
			} catch (Exception e) {
				Logger.println(1, WASConfigModelHelper.class, "getNodeLevelLocation()", "Profile location is not found for the given runtime: path=" + nodePath, e);
			}
		} else {
			Logger.println(1, WASConfigModelHelper.class, "getNodeLevelLocation()", "Profile location is not found for the given runtime.");
		}
		// Returns <cell>/nodes/<node> for the first match, otherwise null.
		return nodeLocationIsVerified && nodePath != null ? nodePath.toString() : null;
	}	
	
	/**
	 * Gets the profile location give the WebSphere installation location and
	 * the profile name.
	 * 
	 * @param installLocation
	 *            the WebSphere installation directory
	 * @param profileName
	 *            the profile name
	 * @return the profile location
	 */
	public static synchronized String getProfileLocation(String installLocation, String profileName) {
		Logger.println(2, WASConfigModelHelper.class, "getProfileLocation()", "Finding WAS profile under the directory: " + installLocation + ", profileName=" + profileName);
		String result = null;
		// The key starts with a null location and is used only for the cache lookup unless the
		// registry lookup below succeeds.
		ProfileLocationKey key = ProfileLocationKey.create(installLocation, profileName, null);
		
		int index = profileLocationCache.indexOf(key);
		if (index >= 0) {
			result = ((ProfileLocationKey) profileLocationCache.get(index)).getProfileLocation();
		}
		// A cached hit returns without touching system properties or the profile registry.
		if (result != null) {
			Logger.println(2, WASConfigModelHelper.class, "getProfileLocation()", "WAS profile directory cache found: " + result);
			return result;
		}

		// Check if valid install location has been provided
		if (installLocation != null && (new File(installLocation)).exists()) {
			String was_home_ov = null;
			Properties systemProps = System.getProperties();
			try {
				was_home_ov = systemProps.getProperty("WAS_HOME");
				systemProps.put("WAS_HOME", installLocation);
				Profile profile = null;
				// A null or empty name selects the install's default profile.
				if (profileName != null && profileName.length() != 0) {
					profile = WSProfile.getProfile(profileName);
				} else {
					profile = WSProfile.getDefaultProfile();
				}
				if (profile != null) {
					Logger.println(2, WASConfigModelHelper.class, "getDefaultConfigLocation()", "WAS default profile=" + profile);
					// Separators are normalised, e.g. "C:\\WAS\\profiles\\p1" becomes
					// "C:/WAS/profiles/p1".
					result = profile.getPath().getAbsolutePath().replace('\\', '/');
					key.setProfileLocation(result);
					// Only successful lookups are cached, so a profile not found now is queried
					// again on the next call.
					profileLocationCache.add(key);
				} else {
					Logger.println(2, WASConfigModelHelper.class, "getDefaultConfigLocation()", "No WAS profile is found.");
				}
			} catch (WSProfileException e) {
				Logger.println(1, WASConfigModelHelper.class, "getDefaultConfigLocation()", "Cannot get the default profile location.", e);
			} finally {
				if (was_home_ov == null) {
					systemProps.remove("WAS_HOME");
				} else {
					systemProps.put("WAS_HOME", was_home_ov);
				}
			}
		}
		return result;
	}
	
	/**
	 * Gets the existing profiles given the web sphere install location.
	 * 
	 * @param installLocation
	 *            the WebSphere install location
	 * @return the profiles
	 */
	public static synchronized Profile[] getProfiles(String installLocation) {
		Logger.println(2, WASConfigModelHelper.class, "getProfileNames()", "Finding WAS profile names under the directory: " + installLocation);
		// Starts as an empty array, so callers get an empty result, not null, for a bad location,
		// an error or a null list.
		Profile[] result = new Profile[0]; 

		// Check if valid install location has been provided
		if (installLocation != null && (new File(installLocation)).exists()) {
			String was_home_ov = null;
			Properties systemProps = System.getProperties();
			try {
				was_home_ov = systemProps.getProperty("WAS_HOME");
				systemProps.put("WAS_HOME", installLocation);
				// The registry is read with WAS_HOME pointing at the given install location.
				List list = WSProfile.getProfileList();
				if (list != null) {
					result = new Profile[list.size()];
					// The array is sized to the list, so toArray fills it in place.
					list.toArray(result);
				}
				Logger.println(2, WASConfigModelHelper.class, "getDefaultConfigLocation()", "WAS profiles=" + result);
			} catch (WSProfileException e) {
				Logger.println(1, WASConfigModelHelper.class, "getDefaultConfigLocation()", "Cannot get the default profile location.", e);
			} finally {
				if (was_home_ov == null) {
					systemProps.remove("WAS_HOME");
				} else {
					systemProps.put("WAS_HOME", was_home_ov);
				}
			}
		}
		return result;
	}	
	
	/**
	 * Gets the server-level location under a WAS profile directory.
	 * 
	 * @param wasProfileDir
	 *            the WAS profile directory
	 * @param profileName
	 *            the WAS profile name
	 * @param serverName
	 *            the server name
	 * @return the server-level configuration location under the WAS profile directory.
	 */
	public static String getServerLevelLocation(String wasProfileDir, String profileName, String serverName) {
		// Server lookup builds on the node lookup and through it on the cell and profile lookups.
		String nodeLocation = getNodeLevelLocation(wasProfileDir, profileName);
		String server_relative_path = "servers";
		boolean serverLocationIsVerified = false;
		IPath serverPath = null;
		if (nodeLocation != null) {
			serverPath = new Path(nodeLocation).append(server_relative_path);
			try {
				File nodeFile = new File(serverPath.toString());
				if (nodeFile.exists() && nodeFile.isDirectory()) {
					File[] serverCandidates = nodeFile.listFiles();
					if (serverCandidates != null) {
						for (int i = 0; !serverLocationIsVerified && (i < serverCandidates.length); i++) {

							IPath tempCellPath = serverPath.append(serverCandidates[i].getName());
							// A null serverName accepts the first child holding server.xml;
							// otherwise the directory name must equal serverName exactly, case
							// included.
							if ((serverName == null || serverName.equals(serverCandidates[i].getName())) && verifyDirectory(tempCellPath, new String[] { "server.xml" })) {
								serverLocationIsVerified = true;
								serverPath = tempCellPath;
							}
						}
					} else {
						Logger.println(2, WASConfigModelHelper.class, "getServerLevelLocation()", "Cannot find the cell location since the directory is empty: serverPath=" + serverPath);
					}
				} else {
					Logger.println(2, WASConfigModelHelper.class, "getServerLevelLocation()", "Cannot find the cell location since the directory does not exist: serverPath=" + serverPath);
				}
			} catch (Exception e) {
				Logger.println(1, WASConfigModelHelper.class, "getServerLevelLocation()", "Profile location is not found for the given runtime: path=" + serverPath, e);
			}
		} else {
			Logger.println(1, WASConfigModelHelper.class, "getServerLevelLocation()", "Profile location is not found for the given runtime.");
		}
		// Returns <node>/servers/<server> for the first match, otherwise null.
		return serverLocationIsVerified && serverPath != null ? serverPath.toString() : null;
	}
	
	/**
	 * Release the loaded configuration model.
	 */
	public static void releaseLocalConfigModel() {
		// Clearing the field after release lets createLocalConfigModel build a new model.
		if (localConfigModel != null) {
			localConfigModel.release();
			localConfigModel = null;
		}
	}

	
	/**
	 * Test method.
	 * 
	 * @param args
	 *            unused
	 */
	public static void main(String[] args) {
		try {
			// Creates a model for a fixed directory and reads the JVM debug flag.
			WASConfigModel theModel = createLocalConfigModel("D:/test");
			System.out.println("Current is jvm debug mode on: " + theModel.isJvmDebugModeOn());
			// Returns whether the value changed; the model is saved only in that case and then
			// released.
			boolean isModified = theModel.setIsJvmDebugModeOn(false, false);
			System.out.println("New debug mode on: " + theModel.isJvmDebugModeOn());
			if (isModified) {
				theModel.save();
			}
			theModel.release();
		} catch (Exception e) {
			System.out.println("WAS config model helper test failed:" + e);
			e.printStackTrace();
		}
	}

}
