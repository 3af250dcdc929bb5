package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;
import com.ibm.ws.ast.st.common.core.internal.jmx.ITerminateableStreamsProxy;
import com.ibm.ws.ast.st.core.internal.util.XMLMemento;
import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Vector;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

/**
 * Shows a local server's SystemOut.log and SystemErr.log as the output and error streams of its process: what
 * the files gain from now on is appended to the stream monitors every half second, until terminated. The file
 * names come from server.xml (ioRedirect), their ${...} variables from the variables.xml files; relative names
 * are taken from the profile folder.
 */
public class ServerLogStreamsProxy implements ITerminateableStreamsProxy {
	/** A stream monitor that keeps what it was given and passes it to its listeners. */
	static class Monitor implements IStreamMonitor {
		/**
		 * Everything tailed is kept, so getContents grows for as long as the proxy runs. The tail
		 * thread appends while other threads may add listeners.
		 */
		private StringBuffer contents = new StringBuffer();
		private List listeners = new Vector();

		public void addListener(IStreamListener listener) {
			listeners.add(listener);
		}

		public void removeListener(IStreamListener listener) {
			listeners.remove(listener);
		}

		public String getContents() {
			return contents.toString();
		}

		void append(String text) {
			contents.append(text);
			// Listeners are called on the tail thread, once for each appended chunk.
			for (int i = 0; i < listeners.size(); i++)
				((IStreamListener) listeners.get(i)).streamAppended(text, this);
		}
	}

	private Monitor out = new Monitor(), err = new Monitor();
	/**
	 * volatile so that a terminate call from another thread stops the loop within one sleep.
	 */
	private volatile boolean terminated;

	ServerLogStreamsProxy() {
	}

	/** Tails the logs of the server; restart, debug and launch do not change what is shown. */
	public ServerLogStreamsProxy(AbstractWASServer server, WASServerBehaviour behaviour, boolean isRestarting, boolean isDebug, ILaunch launch) {
		try {
			String root = server.getWebSphereInstallPath(), profile = server.getProfileName(), name = server.getBaseServerName();
			// getChild takes the first ioRedirect anywhere in server.xml. If there is none, io is
			// null, the exception is caught and nothing is tailed.
			XMLMemento io = XMLMemento.loadMemento(WASConfigModelHelper.getServerLevelLocation(root, profile, name) + "/server.xml").getChild("ioRedirect");
			VariableMapFileUtil variables = new VariableMapFileUtil(root, profile, name);
			String profileDir = server.getProfileLocation(profile);
			start(file(profileDir, variables.substitute(io.getString("stdoutFilename"))), file(profileDir, variables.substitute(io.getString("stderrFilename"))));
		} catch (Exception e) {
			Logger.println(1, this, "ServerLogStreamsProxy()", "Cannot find the server logs.", e);
		}
	}

	/** Returns the file, taken from the folder when relative. */
	static File file(String folder, String name) {
		File file = new File(name);
		// With a null folder, a relative name stays relative to the working directory.
		return file.isAbsolute() || folder == null ? file : new File(folder, name);
	}

	/** Starts tailing the two files from their current ends. */
	void start(final File outFile, final File errFile) {
		Logger.println(2, this, "start()", "Tailing " + outFile + " and " + errFile);
		Thread thread = new Thread("WAS server log") {
			public void run() {
				// Starting at the current lengths shows only new output. A file that does not
				// exist yet has length 0, so all it later gets is shown.
				long outPos = outFile.length(), errPos = errFile.length();
				while (!terminated) {
					outPos = read(outFile, outPos, out);
					errPos = read(errFile, errPos, err);
					try {
						// Polls every 500 ms. An interrupt does not end the loop; only terminate
						// does.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// go on
					}
				}
			}
		};
		// A daemon thread never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** Appends what the file holds after pos to the monitor (from 0 when the file shrank) and returns the new end. */
	static long read(File file, long pos, Monitor monitor) {
		long length = file.length();
		// A file that shrank, e.g. one rolled over, is read again from its start.
		if (length < pos)
			pos = 0;
		if (length == pos)
			return pos;
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				// All new bytes are read in one array, so one poll's growth must fit in an int.
				byte[] bytes = new byte[(int) (length - pos)];
				in.seek(pos);
				in.readFully(bytes);
				// The bytes are decoded with the platform default charset.
				monitor.append(new String(bytes));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// On a read failure the position stays, so the same bytes are tried again on the next
			// poll.
			return pos;
		}
		return length;
	}

	public IStreamMonitor getErrorStreamMonitor() {
		return err;
	}

	public IStreamMonitor getOutputStreamMonitor() {
		return out;
	}

	/** The server reads no input. */
	public void write(String input) {
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void terminate() {
		terminated = true;
	}
}
