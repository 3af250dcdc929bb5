package com.ibm.ws.ast.st.v61.core.internal.util;

import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;

/**
 * Launch configuration delegate for launching a batch process.
 */
public class BatchProcessLaunchConfigurationDelegate extends
        AbstractJavaLaunchConfigurationDelegate {
    /**
     * Launch configuration type for launching a batch process.
     */
    public final static String BATCH_PROCESS_LAUNCH_CONFIG_TYPE = "com.ibm.ws.ast.st.v61.core.batchProcessLaunchConfigurationType";

    /**
     * Launch configuration attribute for setting the WebSphere installation location.
     */
    public static final String ATTR_WAS_INSTALL_PATH = "wasInstallPath";
    /**
     * Launch configuration attribute for setting the WebSphere server name.
     */
    public static final String ATTR_WAS_SERVER_NAME = "wasServerName";
    /**
     * Launch configuration attribute for setting the WebSphere server launch mode.
     */
    public static final String ATTR_LAUNCH_MODE = "launchMode";

    /**
     * {@inheritDoc}
     */
    public void launch(ILaunchConfiguration configuration, String mode,
            ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // Missing attributes default to "", which fails the length check below. launchMode is only
        // checked for being non-empty. The mode argument is not used.
        String wasInstallPath = configuration.getAttribute(ATTR_WAS_INSTALL_PATH, "");
        String wasServerName = configuration.getAttribute(ATTR_WAS_SERVER_NAME, "");
        String launchMode = configuration.getAttribute(ATTR_LAUNCH_MODE, "");
        if (wasInstallPath != null && wasServerName != null && launchMode != null && 
                wasInstallPath.length() != 0 && wasServerName.length() != 0 && launchMode.length() != 0) {
            // Using the start command to launch the server.
            String wasInstallPathNorm = wasInstallPath.replace('\\', '/');
            // "bin/startServer" is appended directly to this result, so it must end in a
            // separator. For example, C:\WAS gives C:/WAS/bin/startServer.bat on Windows.
            wasInstallPath = FileUtil.ensureEndingPathSeparator(wasInstallPathNorm, true);
            String startCommand = wasInstallPath + "bin/startServer";
            // Platform 0 is Windows
            if (FileUtil.getCurrentPlatform() == 0)
                startCommand += ".bat";
            else  // Linux/Unix
                startCommand += ".sh";
            File startCommandFile = new File(startCommand);
            if (startCommandFile.exists()) {
        	// Start the process using the script
                Process process = null;
                // The array form of exec passes the server name as a single argument, even if it
                // contains spaces.
                String[] cmdArray = new String[2];
                cmdArray[0] = startCommand;
                cmdArray[1] = wasServerName;
                try {
                    process = Runtime.getRuntime().exec(cmdArray);
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, and that is taken as a successful start. Reaching the next line
                    // means the script has already exited.
                    process.exitValue();
                    Logger.println(1, ServerProcessLauncher.class, "ensureJmxConnection()", "The process cannot be launch successfully.");
                } catch (IOException e) {
                    Logger.println(0, ServerProcessLauncher.class, "start()", "Error occurred when starting the server: " + e, e);
                } catch (IllegalThreadStateException e1) {
                    // The process is still running
                    // Create a new IProcess
                    if (process != null) {
                        // These attributes label the process in the debug model. ATTR_CMDLINE
                        // shows the script path only, not the server name.
                        Map map = new HashMap();
                        map.put(IProcess.ATTR_CMDLINE, startCommand);
                        map.put(IProcess.ATTR_PROCESS_TYPE, "java");
                        // create new IProcess so that server startup process label will show in console view 
                        IProcess newProcess = DebugPlugin.newProcess(launch, process, WebSphereV61CorePlugin.getResourceStr("L-WebSphereV61Process", wasServerName), map);
                        // Adding the process to the launch ties its lifecycle and console output
                        // to this launch.
                        launch.addProcess(newProcess);
                    }
                }
            } else {
                // The normalized path is logged without the added separator.
                Logger.println(0, this, "launch()", "Cannot start the server instance since the startServer.bat or startServer.sh is not found: wasInstallPath=" + wasInstallPathNorm);
            }
        } else {
            Logger.println(1, this, "launch()", "Cannot launch process: wasInstallPath=" + wasInstallPath + ", wasServerName=" + wasServerName + ", launchMode=" + launchMode);
        }
    }
}
