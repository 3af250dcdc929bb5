package com.ibm.ast.ws.v61.emitterdata.j2ee14;

import org.eclipse.core.resources.IProject;

/**
 * The data of a WSDL2Java run: the project whose WAS runtime emits, the WSDL to read and the folder the Java goes to.
 */
public class JavaWSDLParameter {
	/**
	 * All three are null until set. The stub reads them straight away, so each must be set before
	 * the command runs.
	 */
	private IProject project;
	private String inputWsdlLocation;
	/**
	 * This is handed as is to the emitter as its output directory.
	 */
	private String javaOutput;

	/** Returns the project whose targeted runtime does the emitting. */
	public IProject getProject() {
		return project;
	}

	/** Sets the project whose targeted runtime does the emitting. */
	public void setProject(IProject project) {
		this.project = project;
	}

	/** Returns the WSDL location (URL or file path). */
	public String getInputWsdlLocation() {
		return inputWsdlLocation;
	}

	/** Sets the WSDL location (URL or file path). */
	public void setInputWsdlLocation(String inputWsdlLocation) {
		this.inputWsdlLocation = inputWsdlLocation;
	}

	/** Returns the file system folder the generated Java goes to. */
	public String getJavaOutput() {
		return javaOutput;
	}

	/** Sets the file system folder the generated Java goes to. */
	public void setJavaOutput(String javaOutput) {
		this.javaOutput = javaOutput;
	}
}
