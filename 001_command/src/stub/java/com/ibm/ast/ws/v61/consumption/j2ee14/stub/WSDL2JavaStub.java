package com.ibm.ast.ws.v61.consumption.j2ee14.stub;

import com.ibm.ast.ws.v61.emitterdata.j2ee14.JavaWSDLParameter;
import com.ibm.etools.webservice.was.consumption.command.AbstractEmitterCommand;
import com.ibm.etools.webservice.was.utils.StatusUtils;

import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.toJava.Emitter;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs the WAS runtime's emitter (Apache Axis 1.4) for WSDL2JavaCommand. Loaded by name from /runtime/stub.jar in a
 * class loader that also holds the WAS libraries; Eclipse types come from the command bundle, its parent.
 */
public class WSDL2JavaStub extends AbstractEmitterCommand {

	/** Writes the Java for the WSDL of the JavaWSDLParameter into its output folder, then refreshes the project. */
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
		// The cast is outside the try, so data of another type throws instead of returning an
		// error status.
		JavaWSDLParameter param = (JavaWSDLParameter) emitterData_;
		// The loader is swapped before the emitter is created and restored in finally. The calling
		// thread keeps its own loader even when emitting fails.
		ClassLoader old = setContextLoader(getClass().getClassLoader());
		try {
			Emitter emitter = new Emitter();
			emitter.setOutputDir(param.getJavaOutput());
			emitter.run(param.getInputWsdlLocation());
			// The refresh makes the files written to disk show in the workspace.
			param.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return Status.OK_STATUS;
		} catch (Exception e) {
			return StatusUtils.errorStatus(e);
		} finally {
			setContextLoader(old);
		}
	}

	/** Maps an XML name to a Java identifier as the emitter does. */
	public String xmlNameToJava(String xmlName) {
		// Same swap as in execute, since Axis classes run here too.
		ClassLoader old = setContextLoader(getClass().getClassLoader());
		try {
			return JavaUtils.xmlNameToJava(xmlName);
		} finally {
			setContextLoader(old);
		}
	}

	/** Sets the thread's context class loader (Axis finds commons-logging through it) and returns the previous one. */
	private static ClassLoader setContextLoader(ClassLoader loader) {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		return old;
	}
}
