package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import org.eclipse.wst.server.core.IServer;

/**
 * Shows the logs of a server on another host: the file names, variables and profile folder come over the admin
 * connection (config service and JVM MBean); the files are tailed where that path reaches them (e.g. a shared
 * folder), as the admin connection offers no file reading.
 */
public class FileTransferStreamsProxy extends ServerLogStreamsProxy {
	/** Tails the logs of the running server. */
	public FileTransferStreamsProxy(IServer server, WASServerBehaviour behaviour) {
		try {
			WASConfigModel model = new WASConfigModel(behaviour.getJmxConfigService(), behaviour.getJmxSession());
			// The server JVM's user.install.root is its profile folder; relative log names are
			// taken from it.
			String profileDir = behaviour.getJVMProperty("user.install.root");
			start(file(profileDir, model.substituteVariableMap(model.getStdOutFilename())), file(profileDir, model.substituteVariableMap(model.getStdErrFilename())));
		} catch (Exception e) {
			// Any failure leaves both monitors empty and starts no tailing thread. Only a warning
			// (level 1) is logged.
			Logger.println(1, this, "FileTransferStreamsProxy()", "Cannot find the server logs.", e);
		}
	}
}
