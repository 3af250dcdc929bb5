/*
 * Runs the endpoint enabler stub like the parent class but reads its project from an
 * EndpointEnablerInput. Its runtime lookup and its own loader differ: the loader uses the waslibs
 * entries plus every jar under this plugin's /lib. After the stub's execute, it calls the stub's
 * getOutput and keeps the result for getOutput callers. Its stubClassLoader_ and wasInstallIPath_
 * fields hide the parent's private ones, so its loader cache is kept apart from the parent's.
 */
package com.ibm.ast.ws.v61.consumption.j2ee14.command;

import com.ibm.ast.ws.v61.consumption.j2ee14.plugin.EmitterLauncherPlugin;
import com.ibm.ast.ws.v61.emitterdata.j2ee14.JavaWSDLParameter;
import com.ibm.etools.webservice.was.emitterdata.EndpointEnablerInput;
import com.ibm.etools.webservice.was.emitterdata.EndpointEnablerOutput;
import com.ibm.etools.webservice.was.utils.StatusUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.FacetUtil;
import org.eclipse.wst.common.environment.IEnvironment;
import org.eclipse.wst.common.environment.StatusException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerCore;

public class EndpointEnablerCommand extends AbstractEmitterAdapterCommand {
	private URLClassLoader stubClassLoader_;
	private IPath wasInstallIPath_;
	/**
	 * Null until an execute reaches the stub's getOutput; a later failing run leaves the earlier
	 * value in place.
	 */
	private EndpointEnablerOutput output_ = null;

	public EndpointEnablerCommand() {
		super("com.ibm.ast.ws.v61.consumption.j2ee14.stub.EndpointEnablerStub");
	}
	
	public EndpointEnablerOutput getOutput(){
		return output_;
	}
	protected IProject getProject() {
		// The emitter data must be an EndpointEnablerInput, not the JavaWSDLParameter the parent
		// expects.
		return ((EndpointEnablerInput)emitterData_).getProject();
	}

	/**
	 * The sequence is the parent's plus a getOutput call, and any non-OK status is reported, even
	 * one with an empty message.
	 */
	public IStatus execute(IProgressMonitor pm, IAdaptable adapt) {
		IStatus errorStatus = Status.OK_STATUS;
		IEnvironment env = super.getEnvironment();
		try{
			stubClass_ = loadStubClass();
			stub_  = stubClass_.newInstance();
			
			Class cls_;
			Class params[]; 
			
			//set EmitterData
			cls_ = stubClass_;
	        params = new Class[1];
	        params[0] = Object.class;
			Method setEmitterDataMethod = cls_.getMethod("setEmitterData", params);
			setEmitterDataMethod.invoke(stub_, new Object[] {emitterData_});
			
			//set Environment
			cls_ = stubClass_;
	        params = new Class[1];
	        params[0] = IEnvironment.class;
			Method setEnvironmentMethod = cls_.getMethod("setEnvironment", params);
			setEnvironmentMethod.invoke(stub_, new Object[] {env});
			
			//execute
			cls_ = stubClass_;
	        params = new Class[2];
	        params[0] = IProgressMonitor.class;
	        params[1] = IAdaptable.class;
	        
			Method executeMethod = cls_.getMethod("execute", params);
			errorStatus = (IStatus)executeMethod.invoke(stub_, new Object[] {pm, adapt});
			
	        cls_ = stubClass_;
	        params = null;
			// A null parameter array finds the no-arg getOutput, and a null argument array is
			// accepted for invoking it.
			Method getOutputMethod = cls_.getMethod("getOutput", params);
			output_ = 
				(EndpointEnablerOutput)getOutputMethod.invoke(stub_, (Object[])params);
		} catch (Exception ex){
			errorStatus =  StatusUtils.errorStatus(ex);
		}
		
        // Unlike the parent, an empty message doesn't stop the report here.
        if (errorStatus.getSeverity() != IStatus.OK) {
            try {
                env.getStatusHandler().report(errorStatus);
            } catch (StatusException ex) {
                // a rejected warning turns into an error
                if (errorStatus.getSeverity() == IStatus.WARNING) {
            		  return StatusUtils.errorStatus("");
                }
            }
        }
		return errorStatus;
	}

	
	//specific implementation here as this is required to run against the runtime
	protected Class loadStubClass(String stubClassName) throws Exception {
		// The project must be faceted and have a target runtime; otherwise a NullPointerException
		// follows, which execute turns into an error status.
		IFacetedProject facetedProject = ProjectFacetsManager.create(getProject());
		IRuntime targetRuntime = FacetUtil.getRuntime(facetedProject.getRuntime());
		// For a runtime of this type id, the first registered runtime of the same type from
		// ServerCore replaces the project's own; with no match, the project's runtime is kept.
		if (targetRuntime.getRuntimeType().getId().equals("com.ibm.ws.ast.st.runtime.v61")) {
			//here we have a WAS 6.1 target runtime, then use the first runtime of that type
			IRuntime[] runtimes = ServerCore.getRuntimes();
			for (int i = 0; i < runtimes.length; i++) {
				if (runtimes[i].getRuntimeType().getId().equals("com.ibm.ws.ast.st.runtime.v61")) {
					targetRuntime = runtimes[i];
					break;
				}
			}
		}

    	IPath installLocation = targetRuntime.getLocation()
    		.addTrailingSeparator();
    	
    	// The cache rule matches the parent's, but this check uses this class's own fields.
    	if (stubClassLoader_ == null || !installLocation.equals(wasInstallIPath_)) {
    		
        	wasInstallIPath_ = installLocation;
        	 wasInstallIPath_.append("plugins").addTrailingSeparator();
        	
        	ArrayList libList = new ArrayList();

        	IExtensionRegistry registry = Platform.getExtensionRegistry();	
        	
        	IConfigurationElement[] configs = 
                    registry.getConfigurationElementsFor("com.ibm.ast.ws.v61.consumption.j2ee14", "waslibs"); //$NON-NLS-1$ 
            // Each waslibs element is handled as in the parent: a bundle attribute selects its
            // highest-version directory, and otherwise the library path is relative to the
            // install.
            for (int i=0; i < configs.length; i++) {
        		String bundle = null;
            	if (configs[i].getAttribute("bundle")!=null && !configs[i].getAttribute("bundle").equals("")){
            		bundle = configs[i].getAttribute("bundle");
            		String dir = configs[i].getAttribute("directory");
            		IPath bundleLocation =null;
            		if (dir!=null && dir.trim().length() >0){
            			bundleLocation = installLocation.append(dir).addTrailingSeparator();
            		} else {
            			bundleLocation = installLocation.append("plugins").addTrailingSeparator();
            		}
            		 
        			ActiveBundleDirectoryFilter filter = new ActiveBundleDirectoryFilter(bundleLocation.toFile(), bundle);
            		String lastBundle = filter.getActiveBundleDirectoryName();
            		if (lastBundle!=null){
            			String lib = configs[i].getAttribute("library");
            			URL newURL = null;
            			if ((lib == null) || (lib.trim().length() == 0)){//entire bundle
            				newURL = bundleLocation.append(lastBundle).toFile().toURL();
            			} else {
            				newURL =bundleLocation.append(lastBundle).append(lib).toFile().toURL();  
            			}

            			libList.add(newURL);
            		}
            	} else {
            	    String lib = configs[i].getAttribute("library");
            	    URL newURL = wasInstallIPath_.append(lib).toFile().toURL();
            	    libList.add(newURL);
            	}
            }
            //here we add all of emitter dependencies
            Enumeration entries = EmitterLauncherPlugin
            		.getDefault()
            		.getBundle()
            		.getEntryPaths("/lib");

            while (entries.hasMoreElements()) {
            	String key = (String) entries.nextElement();
        		URL newURL = EmitterLauncherPlugin
            		.getDefault()
            		.getBundle()
            		.getEntry(key);
    			libList.add(newURL);
            }
        	URL[] urlArr = new URL[libList.size()];
            libList.toArray(urlArr);
            
             if (stubClassLoader_ != null) {
             	stubClassLoader_.close();
             }
             // This class's loader is the parent, so the EndpointEnablerOutput cast in execute
             // resolves against the same type.
             stubClassLoader_ = new URLClassLoader(urlArr,
            		this.getClass().getClassLoader());

        }
        
        return stubClassLoader_.loadClass(stubClassName);
		

	}


	/**
	 * Overridden to ignore the parameter, so the emitter data never becomes a JavaWSDLParameter
	 * that getProject's EndpointEnablerInput cast would reject.
	 */
	public void setJavaWSDLParam(JavaWSDLParameter emitterParams) {
		//do nothing
	}
}
