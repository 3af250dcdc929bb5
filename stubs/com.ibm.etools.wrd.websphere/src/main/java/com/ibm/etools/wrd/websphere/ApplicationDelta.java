// Stand-in for IBM's WebSphere Rapid Deployment type com.ibm.etools.wrd.websphere.ApplicationDelta (written from its callers).
package com.ibm.etools.wrd.websphere;

import java.util.List;

/**
 * The files of an EAR changed since its last publish, each a List of ApplicationDeltaInfo.
 */
public interface ApplicationDelta
{
	/** @return the files added to the EAR */
	List getNewFiles();

	/** @return the files changed in the EAR */
	List getModifiedFiles();

	/** @return the files removed from the EAR */
	List getDeletedFiles();
}
