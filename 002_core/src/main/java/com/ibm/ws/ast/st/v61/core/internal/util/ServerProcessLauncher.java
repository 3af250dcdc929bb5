package com.ibm.ws.ast.st.v61.core.internal.util;

import com.ibm.ws.ast.st.core.internal.WebSphereCorePlugin;
import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModelHelper;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.server.core.util.SocketUtil;

/**
 * <p>The WebSphere server process launcher.
 */
public class ServerProcessLauncher {
    /**
     * <p>Launch a WebSphere server process.
     * 
     * @param wasInstallPath The WebSphere installation path
     * @param profileName The profile name which is used to find the server.  
     * If it is <code>null</code>, the base/cell/user profile will be used.
     * @param wasServerName The server to be started
     * @param launchMode The launch mode
     * @param isHotMethodReplaceEnabled Set to <code>true</code> if the server
     * is to be started with the hot method replace option turned on
     * @param isKeepLaunchModeInConfig Set to <code>true</code> if the launch
     * mode settings in the config hierachy is going to be used (not modified)
     * @param isOptimizedForDevelopmentEnv Set to <code>true</code> if the
     * server is to be optimized for the development environment
     * @return <code>true</code> if the server start command was launched;
     * <code>false</code> otherwise
     * @throws CoreException
     */
    public static boolean launch(String wasInstallPath,
            String profileName,
            String wasServerName,
            String launchMode,
            boolean isHotMethodReplaceEnabled,
            boolean isKeepLaunchModeInConfig,
            boolean isOptimizedForDevelopmentEnv) throws CoreException {
        Logger.println(2, ServerProcessLauncher.class, "launch()", "Launching server process: wasInstallPath=" + wasInstallPath + ", profileName=" + profileName + ", wasServerName=" + wasServerName + ", launchMode=" + launchMode + ", isHotMethodReplaceEnabled=" + isHotMethodReplaceEnabled + ", isKeepLaunchModeInConfig=" + isKeepLaunchModeInConfig + ", isOptimizedForDevelopmentEnv=" + isOptimizedForDevelopmentEnv);

        boolean success = false;
        // Only nulls are rejected here. An empty path or name still goes on, and the method
        // returns false.
        if (wasInstallPath == null || wasServerName == null || launchMode == null)
            return success;

        // Normalize the WAS install path.
        String wasInstallPathNorm = wasInstallPath.replace('\\', '/');
        // Find the actual install path (base or profile).
        String actualWASInstallPath = wasInstallPathNorm;
        // If the profile location cannot be found, the base install path is used for the start
        // script. The server XML handler below is still built from the install path plus
        // profileName, not from this resolved path.
        if (profileName != null) {
            String profilePath = WASConfigModelHelper.getProfileLocation(FileUtil.ensureEndingPathSeparator(wasInstallPathNorm, false), profileName);
            if (profilePath != null)
                actualWASInstallPath = profilePath.replace('\\', '/');
        }

        String startServerCommand = FileUtil.ensureEndingPathSeparator(actualWASInstallPath, true) + "bin/startServer";
        // Platform 0 is Windows
        if (FileUtil.getCurrentPlatform() == 0)
            startServerCommand += ".bat";
        else // Linux/Unix
            startServerCommand += ".sh";

        // Change the context classloader of the current thread to be the one
        // that loaded this class while the server config is modified.
        ClassLoader originalClassLoader = null;
        try {
            originalClassLoader = Thread.currentThread().getContextClassLoader();
            // The config model is edited with this class's loader as the context loader. The
            // finally block restores the original loader unless it was null.
            Thread.currentThread().setContextClassLoader(ServerProcessLauncher.class.getClassLoader());
            
            // Turn on/off the relevant server mode in the server config file.
            ServerXmlFileHandler handler = ServerXmlFileHandler.create(wasInstallPathNorm, profileName, wasServerName);
            if (handler == null)
                Logger.println(1, ServerProcessLauncher.class, "launch()", "Cannot change the server modes since the server xml file handler cannot be modified.");
            else {
                // When the config's launch mode is kept, nothing is changed, including the
                // optimized-for-development flag.
                if (!isKeepLaunchModeInConfig) {
                    boolean updateHandler = false;
                    if (ILaunchManager.RUN_MODE.equals(launchMode)) {
                        // Each setter reports whether it changed the config. |= always evaluates
                        // its right side, so every setter runs even once a change is already
                        // recorded.
                        updateHandler |= handler.setIsJvmDebugModeOn(false, isHotMethodReplaceEnabled, false);
                        updateHandler |= handler.setIsJvmProfileModeOn(false);
                    } else if (ILaunchManager.DEBUG_MODE.equals(launchMode)) {
                        // If the JVM debug port is in use by some other
                        // process, this thread throws an exception and thus
                        // avoid the server terminating in severe condition.
                        if (SocketUtil.isPortInUse(handler.getDebugPortNum()))
                            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.ast.st.common.core", 0, WebSphereCorePlugin.getResourceStr("E-PortNumInUse", "JVM debug port", handler.getDebugPortNum() + ""), null));
                        updateHandler |= handler.setIsJvmDebugModeOn(true, isHotMethodReplaceEnabled, false);
                        updateHandler |= handler.setIsJvmProfileModeOn(false);
                    } else if ("profile".equals(launchMode)) {
                        updateHandler |= handler.setIsJvmDebugModeOn(false, isHotMethodReplaceEnabled, false);
                        updateHandler |= handler.setIsJvmProfileModeOn(true);
                    }
                    // Set the optimized for development environment option in
                    // the same try-catch block as turning on/off the other flags.
                    updateHandler |= handler.setIsOptimizedForDevelopmentEnv(isOptimizedForDevelopmentEnv);
                    // The file is saved only when at least one setting actually changed.
                    if (updateHandler) {
                        Logger.println(2, ServerProcessLauncher.class, "launch()", "Config needs has been modified to match the start server mode.  Saving the server config.");
                        handler.save();
                    }
                }
            }
        } catch (CoreException e) {
            // CoreException, such as a busy debug port, is rethrown before anything is saved or
            // started. Other failures are only logged, and the server is still launched with its
            // existing config.
            throw e;
        } catch (Exception e) {
            Logger.println(1, ServerProcessLauncher.class, "launch()", "The launch mode information cannot be set properly in the server.", e);
        } finally {
            // Ensure that the local config model is discarded to release
            // system resources.
            try {
                // The local config model is released on every path. Throwable is caught so a
                // release failure cannot hide the original exception or skip restoring the loader.
                WASConfigModelHelper.releaseLocalConfigModel();
            } catch (Throwable e) {
                Logger.println(1, ServerProcessLauncher.class, "launch()", "Failed to release the local config model.", e);
            }
            if (originalClassLoader != null)
                // Revert the classloader
                Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        // Launch the relevant startServer command.
        if (new File(startServerCommand).exists()) {
            ILaunchConfigurationWorkingCopy config = null;
            try {
                // A null container makes this a local launch configuration. A new one is created
                // and saved on each call.
                config = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(BatchProcessLaunchConfigurationDelegate.BATCH_PROCESS_LAUNCH_CONFIG_TYPE).newInstance(null, WebSphereV61CorePlugin.getResourceStr("L-BatchProcessLaunchConfigurationType"));
                // The resolved profile path is passed so the delegate builds the same startServer
                // path that was checked above.
                config.setAttribute(BatchProcessLaunchConfigurationDelegate.ATTR_WAS_INSTALL_PATH, actualWASInstallPath);
                config.setAttribute(BatchProcessLaunchConfigurationDelegate.ATTR_WAS_SERVER_NAME, wasServerName);
                config.setAttribute(BatchProcessLaunchConfigurationDelegate.ATTR_LAUNCH_MODE, launchMode);
                ILaunchConfiguration launchConfig = config.doSave();
                // The launch always runs in run mode, and the requested mode travels only as an
                // attribute. The debug or profile setting takes effect through the saved server
                // config.
                launchConfig.launch(ILaunchManager.RUN_MODE, null);
                success = true;
            } catch (IllegalThreadStateException e1) {
                success = true;
                // The process is still running
            } catch (CoreException e) {
                Logger.println(1, ServerProcessLauncher.class, "launch()", "Cannot create the server process launcher.", e);
            }
        } else {
            Logger.println(0, ServerProcessLauncher.class, "launch()", "Cannot start the server instance since the startServer.bat or startServer.sh is not found: wasInstallPath=" + wasInstallPathNorm);
        }

        // true means the start script was launched, not that the server finished starting.
        return success;
    }
}
