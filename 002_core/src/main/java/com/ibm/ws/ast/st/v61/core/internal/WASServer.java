package com.ibm.ws.ast.st.v61.core.internal;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;
import com.ibm.ws.ast.st.core.internal.runtime.WASRuntimeLocatorDelegate;
import com.ibm.ws.ast.st.core.internal.util.J2EEUtil;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModelHelper;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WebSphereJMXAgent;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;
import com.ibm.ws.ast.st.v61.core.model.IWebSphereV61Server;
import com.ibm.ws.security.util.WSEncoderDecoder;
import com.ibm.wsspi.profile.registry.Profile;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerPort;

/**
 * The server object.
 */
public class WASServer extends AbstractWASServer implements IWebSphereV61Server {

	// WebSphere String Encoder/Decoder
	private static WSEncoderDecoder wsEncoderDecoder = new WSEncoderDecoder();

	/**
	 * Returns a decoded string.
	 * 
	 * If the specified string is not null and a string encoder/decoder object
	 * is available, it returns the decoded string. Otherwise, null is returned.
	 * 
	 * @param s  String to be decoded.
	 * @return  Decoded string.
	 */
	protected static String decodeString(String s) {
		// Null input gives null back, never an empty string.
		String result = null;
		if (s != null && wsEncoderDecoder != null) {
			result = wsEncoderDecoder.decode(s);
		}
		return result;
	}

	/**
	 * Returns an encoded string.
	 * 
	 * If the specified string is not null and a string encoder/decoder object
	 * is available, it returns the encoded string. Otherwise, null is returned.
	 * 
	 * @param s  String to be encoded.
	 * @return  Encoded string.
	 */
	protected static String encodeString(String s) {
		String result = null;
		if (s != null && wsEncoderDecoder != null) {
			result = wsEncoderDecoder.encode(s);
		}
		return result;
	}

	/**
	 * Returns the server's remote debug port number.
	 * 
	 * @return int -- Remote debug port number. 0 if error.
	 */
	public int getDebugPortNum() {
		// Stays null when there is no behaviour or JMX agent, so the method returns 0. Callers
		// must treat 0 as unknown.
		Integer debugPort = null;
		WASServerBehaviour behaviour = getWasServerBehaviour();
		if (behaviour != null) {
			WebSphereJMXAgent wasJMXAgent = behaviour.getWebSphereJmxAgent();
			if (wasJMXAgent != null) {
				debugPort = wasJMXAgent.getDebugPortNum();
			}
		}

		return debugPort == null ? 0 : debugPort.intValue();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ws.ast.st.v61.core.model.IWebSphereV61Server#getProfileLocation(java.lang.String)
	 */
	public String getProfileLocation(String profileName) {
		String location = null;
		String wasInstallPath = getWebSphereInstallPath();
		if (wasInstallPath != null) {
			IRuntime runtime = this.serverState.getRuntime();
			if (runtime != null) {
				// A stub runtime has no installed profiles. Its location comes from the stub
				// runtime's own location, and profileName is ignored.
				if (runtime.isStub()) {
					IPath profileLocation = WASRuntimeLocatorDelegate.getRuntimeStubProfileLocation(runtime.getLocation());
					location = profileLocation == null ? null : profileLocation.toString();
					Logger.println(3, this, "getProfileLocation()", "Stub profile location=" + location);
				} else {
					location = WASConfigModelHelper.getProfileLocation(wasInstallPath, profileName);
				}
			}
		}
		return location;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ws.ast.st.v61.core.model.IWebSphereV61Server#getProfileNames()
	 */
	public String[] getProfileNames() {
		String wasInstallPath = getWebSphereInstallPath();
		Profile[] profiles = null;
		if (wasInstallPath != null) {
			IRuntime runtime = this.serverState.getRuntime();
			// Profiles are listed only for a real, non-stub runtime. Otherwise an empty array is
			// returned, never null.
			if (runtime != null && !runtime.isStub()) {
				profiles = WASConfigModelHelper.getProfiles(wasInstallPath);
			}
		}

		if (profiles == null) {
			return new String[0];
		}
		String[] profileNames = new String[profiles.length];
		for (int i = 0; i < profiles.length; i++) {
			profileNames[i] = profiles[i].getName();
		}
		return profileNames;
	}

	/**
	 * Returns the security password.
	 * 
	 * <p>
	 * The retrieved password is the <b>decoded</b> String.
	 * </p>
	 * 
	 * @return  java.lang.String -- Security password.
	 */
	public String getSecurityPasswd() {
		// The stored attribute holds the encoded form and is decoded on every call. A null
		// property gives null.
		return decodeString(getServerPropertyString("securityPasswd"));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.wst.server.core.IServer#getServerPorts()
	 */
	public ServerPort[] getServerPorts() {
		String hostName = this.serverState.getHost();
		// Ports come from the live JMX agent's HTTP ports for the default_host virtual host.
		// Without a behaviour there are no ports.
		List portList = getWasServerBehaviour() == null ? null : getWasServerBehaviour().getWebSphereJmxAgent().getHttpPorts("default_host");
		if (hostName != null && portList != null) {
			ServerPort[] serverPorts = new ServerPort[portList.size()];
			int i = 0;
			for (Iterator iterator = portList.iterator(); iterator.hasNext();) {
				// Each list element must be an Integer. Every port gets the same id,
				// "wasServerPort".
				serverPorts[i++] = new ServerPort("wasServerPort", hostName, ((Integer) iterator.next()).intValue(), "HTTP");
			}
			return serverPorts;
		}
		return new ServerPort[0];
	}

	/**
	 * Returns the server behaviour.
	 * 
	 * If this server is a working copy, it returns the
	 * adapted object from the original IServer instance.
	 * 
	 * @return  The server behaviour.
	 */
	WASServerBehaviour getWasServerBehaviour() {
		IServer ser = null;
		// For a working copy, the behaviour is taken from the original server. A working copy with
		// no original gives null.
		if (serverState.isWorkingCopy()) {
			IServerWorkingCopy swc = (IServerWorkingCopy) serverState;
			ser = swc.getOriginal();
		} else {
			ser = serverState;
		}

		WASServerBehaviour wasServerBehaviour = null;
		if (ser != null) {
			wasServerBehaviour = (WASServerBehaviour) ser.loadAdapter(WASServerBehaviour.class, null);
		}

		return wasServerBehaviour;
	}

	/**
	 * Returns the WebSphere activity log path; none is provided, so null is returned.
	 */
	public IPath getWebSphereActivityLogPath() {
		return null;
	}

	/**
	 * Returns true if the module is an enterprise application with
	 * specification version 1.2, 1.3 or 1.4.
	 * 
	 * @param module org.eclipse.wst.server.core.IModule
	 * @return boolean -- true if the EAR is supported.
	 */
	public boolean isEarSupported(IModule module) {
		boolean result = false;
		if (J2EEUtil.isEnterpriseApplication(module)) {
			String version = J2EEUtil.getModuleSpecificationVersion(module);
			// Only 1.2, 1.3 and 1.4 EARs are accepted. Any other version, or a missing one,
			// returns false.
			if (version != null && (version.equals("1.4") || version.equals("1.3") || version.equals("1.2"))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sets the security password for this server.
	 * 
	 * <p>
	 * <b>The specified new password String is encoded before set.</b>
	 * </p>
	 * 
	 * @param newPasswd  java.lang.String -- New password to set.
	 */
	public void setSecurityPasswd(String newPasswd) {
		// Read through the getter so that both the comparison and the event's old value are plain
		// text.
		String oldPasswd = getSecurityPasswd();

		// Equality check must be done on the decoded values.
		if (oldPasswd.equals(newPasswd)) {
			return; // returns now if no change in the property
		}
		// Encode the password string before set.
		setAttribute("securityPasswd", encodeString(newPasswd));

		// Listeners receive the decoded values.
		firePropertyChangeEvent("securityPasswd", oldPasswd, newPasswd);
	}
}
