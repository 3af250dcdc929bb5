/*
 * Runs the WSDL-to-Java stub through the parent's execute and adds two helpers. getWsdlURI reads
 * the input WSDL location from the emitter data. xmlNameToJava calls the stub's xmlNameToJava
 * through reflection and loads and creates the stub first if execute hasn't.
 */
package com.ibm.ast.ws.v61.consumption.j2ee14.command;

import com.ibm.ast.ws.v61.emitterdata.j2ee14.JavaWSDLParameter;
import com.ibm.etools.webservice.was.consumption.command.AbstractWSDL2JavaCommand;

import java.lang.reflect.Method;

/**
 * Runs the WS emitter.
 */
public class WSDL2JavaCommand extends AbstractEmitterAdapterCommand implements AbstractWSDL2JavaCommand{
	
	public WSDL2JavaCommand() {
		super("com.ibm.ast.ws.v61.consumption.j2ee14.stub.WSDL2JavaStub");
	}
	public String getWsdlURI(){
		// The emitter data must be a JavaWSDLParameter, and the value reflects whatever the stub
		// left in it after execute.
		JavaWSDLParameter paramsAfterExecute = (JavaWSDLParameter)this.emitterData_;
		return paramsAfterExecute.getInputWsdlLocation();
	}
	
	
	public String xmlNameToJava(String xmlName){
		String returnName = null;
		try{
			// A stub created by an earlier execute is reused, so its state carries over into the
			// name conversion.
			if (stubClass_ == null || stub_ == null){
				stubClass_ = loadStubClass();
				stub_  = stubClass_.newInstance();
			}
			Class cls_ = stubClass_;
	        Class params[] = new Class[1];
	        params[0] = String.class;
			Method m = cls_.getMethod("xmlNameToJava", params);
			returnName = (String)m.invoke(stub_, new Object[] {xmlName});
		} catch (Exception ex){
			// Any failure, from loading the stub to the call itself, yields null instead of an
			// exception.
			returnName = null;
		}
		return returnName;
	}
}
