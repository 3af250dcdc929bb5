package com.ibm.etools.webservice.was.consumption.command;

/**
 * A command that turns WSDL into Java.
 */
public interface AbstractWSDL2JavaCommand {
	/** Returns the location of the WSDL read. */
	String getWsdlURI();

	/** Maps an XML name to the Java identifier the emitter gives it. */
	String xmlNameToJava(String xmlName);
}
