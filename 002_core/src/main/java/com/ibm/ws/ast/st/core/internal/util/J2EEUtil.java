package com.ibm.ws.ast.st.core.internal.util;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/**
 * Module kinds by WTP module type id, and server states.
 */
public class J2EEUtil {
	private static boolean is(IModule module, String type) {
		// A null module or module type gives false instead of throwing, so every is* check accepts
		// null.
		return module != null && module.getModuleType() != null && type.equals(module.getModuleType().getId());
	}

	/** Returns whether the module is an enterprise application (jst.ear). */
	public static boolean isEnterpriseApplication(IModule module) {
		return is(module, "jst.ear");
	}

	/** Returns whether the module is a web module (jst.web). */
	public static boolean isWebModule(IModule module) {
		return is(module, "jst.web");
	}

	/** Returns whether the module is an EJB module (jst.ejb). */
	public static boolean isEJBModule(IModule module) {
		return is(module, "jst.ejb");
	}

	/** Returns whether the module is an application client module (jst.appclient). */
	public static boolean isApplicationClientModule(IModule module) {
		return is(module, "jst.appclient");
	}

	/** Returns whether the module is a connector module (jst.connector). */
	public static boolean isConnectorModule(IModule module) {
		return is(module, "jst.connector");
	}

	/** Returns whether the module is a utility jar (jst.utility). */
	public static boolean isUtilityModule(IModule module) {
		return is(module, "jst.utility");
	}

	/** Returns whether the module is a web, EJB, application client or connector module. */
	public static boolean isJ2EEModule(IModule module) {
		// EARs and utility jars are deliberately not counted here.
		return isWebModule(module) || isEJBModule(module) || isApplicationClientModule(module) || isConnectorModule(module);
	}

	/** Returns the module type's version, e.g. "1.4" for a J2EE 1.4 EAR. */
	public static String getModuleSpecificationVersion(IModule module) {
		// Unlike the is* checks, this throws NullPointerException for a null module or module
		// type.
		return module.getModuleType().getVersion();
	}

	/** Returns whether the server is started. */
	public static boolean isServerStarted(IServer server) {
		// Only STATE_STARTED counts; a server that is still starting is not yet started.
		return server.getServerState() == IServer.STATE_STARTED;
	}

	/** Returns whether the server is stopping. */
	public static boolean isServerStopping(IServer server) {
		return server.getServerState() == IServer.STATE_STOPPING;
	}
}
