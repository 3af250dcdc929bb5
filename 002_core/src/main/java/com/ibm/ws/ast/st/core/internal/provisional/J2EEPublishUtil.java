/*
 * Builds an expanded EAR folder under a temporary directory: any earlier copy is deleted, the EAR
 * module's own resources are copied in, then each child module's resources go into a subfolder
 * named by its URI in the application. Copying recurses through module folders and reads each file
 * through its workspace IFile. An I/O failure while writing becomes a CoreException.
 */
package com.ibm.ws.ast.st.core.internal.provisional;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.IEnterpriseApplication;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.ModuleDelegate;

/**
 * Builds the expanded EAR that the publisher installs.
 */
public class J2EEPublishUtil {
	/**
	 * Writes the EAR's content to <code>&lt;tempDir&gt;/&lt;EAR name&gt;.ear/</code>, replacing what was there: the EAR's
	 * own files, and each child module expanded in the folder named by its URI in the EAR (e.g. <code>Web.war/</code>).
	 */
	public static void buildEarOutput(IModule ear, IPath tempDir, IProgressMonitor monitor) throws CoreException {
		File earDir = tempDir.append(ear.getName() + ".ear").toFile();
		// The old folder is removed first because copying only overwrites, so files dropped from
		// the project would otherwise stay in the output.
		delete(earDir);
		ModuleDelegate delegate = (ModuleDelegate) ear.loadAdapter(ModuleDelegate.class, monitor);
		IEnterpriseApplication app = (IEnterpriseApplication) ear.loadAdapter(IEnterpriseApplication.class, monitor);
		copy(delegate.members(), earDir);
		IModule[] children = delegate.getChildModules();
		for (int i = 0; children != null && i < children.length; i++) {
			// Without an IEnterpriseApplication adapter or a URI for the child, the child's folder
			// falls back to its module name, e.g. "Web" instead of "Web.war".
			String uri = app == null ? null : app.getURI(children[i]);
			ModuleDelegate child = (ModuleDelegate) children[i].loadAdapter(ModuleDelegate.class, monitor);
			copy(child.members(), new File(earDir, uri == null ? children[i].getName() : uri));
		}
	}

	private static void delete(File f) {
		// listFiles is null for a plain file or a missing path, so the loop is skipped; a folder
		// is emptied depth first because it can only be deleted once it is empty.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	private static void copy(IModuleResource[] resources, File dir) throws CoreException {
		dir.mkdirs();
		for (int i = 0; i < resources.length; i++) {
			File target = new File(dir, resources[i].getName());
			if (resources[i] instanceof IModuleFolder) {
				copy(((IModuleFolder) resources[i]).members(), target);
				continue;
			}
			// Resources with no IFile adapter are skipped without error.
			IFile file = (IFile) resources[i].getAdapter(IFile.class);
			if (file == null)
				continue;
			try {
				InputStream in = file.getContents(true);
				try {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			} catch (java.io.IOException e) {
				// The IOException is wrapped as an error status naming the target file.
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.ast.st.v61.core", 0, "Cannot write " + target, e));
			}
		}
	}
}
