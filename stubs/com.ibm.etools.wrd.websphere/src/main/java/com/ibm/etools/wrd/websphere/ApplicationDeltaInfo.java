// Stand-in for IBM's WebSphere Rapid Deployment type com.ibm.etools.wrd.websphere.ApplicationDeltaInfo (written from its callers).
package com.ibm.etools.wrd.websphere;

import org.eclipse.core.resources.IFile;

/**
 * One changed file of an EAR: the workspace file and its path inside the EAR.
 */
public interface ApplicationDeltaInfo
{
	/** @return the workspace file */
	IFile getDeltaFile();

	/** @return the path in the EAR, /&lt;module&gt;.war/&lt;path&gt;/&lt;file&gt; */
	String getEarPath();
}
