/*
 * Loads an emitter stub class into a separate class loader and drives it through reflection. The
 * loader's URLs come from three places: the project's target runtime install, the "waslibs"
 * extension entries, and jars shipped in this plugin. loadStubClass resolves the runtime through
 * the project's facets. It caches the loader in stubClassLoader_ until the install location
 * changes. execute loads and creates the stub, then calls setEmitterData, setEnvironment and
 * execute on it in that order. It reports a non-OK result to the environment's status handler.
 * Subclasses pass the stub class name to the constructor and may override getProject or
 * loadStubClass.
 */
package com.ibm.ast.ws.v61.consumption.j2ee14.command;

import com.ibm.ast.ws.v61.consumption.j2ee14.plugin.EmitterLauncherPlugin;
import com.ibm.ast.ws.v61.emitterdata.j2ee14.JavaWSDLParameter;
import com.ibm.etools.webservice.was.consumption.command.AbstractEmitterCommand;
import com.ibm.etools.webservice.was.utils.StatusUtils;

import java.io.File;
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

public abstract class AbstractEmitterAdapterCommand extends AbstractEmitterCommand {
	/**
	 * Cached across calls and rebuilt only when the install location differs from
	 * wasInstallIPath_; the loader it replaces is closed first.
	 */
	private URLClassLoader stubClassLoader_;
	private IPath wasInstallIPath_;
	
	protected String stubClassName_;
	/**
	 * Set by execute and shared with subclasses; WSDL2JavaCommand reuses them in xmlNameToJava
	 * instead of loading again.
	 */
	protected Class stubClass_;
	protected Object stub_;
	
	public AbstractEmitterAdapterCommand(String stubClassName) {
		stubClassName_ = stubClassName;
	}
	
	protected IProject getProject() {
		// The cast requires the emitter data to be a JavaWSDLParameter, so subclasses with another
		// input type override this method.
		return ((JavaWSDLParameter)emitterData_).getProject();
	}
	
	/**
	 * Returns null when the project has no faceted form, so the caller gets null instead of a
	 * class. Otherwise the class comes from a URLClassLoader whose parent is this class's loader,
	 * which the JDK consults before the URLs.
	 */
	protected Class loadStubClass(String stubClassName) throws Exception {
    	IRuntime wasType = null;
    	IProject proj = getProject();
       	IPath installLocation = null;
       	try{
    		IFacetedProject fProj = ProjectFacetsManager.create(proj);
    		if (fProj != null){
    			wasType = FacetUtil.getRuntime(fProj.getRuntime());
    			installLocation =wasType.getLocation().addTrailingSeparator();
    		}
    	} catch (Exception e){
    		// no runtime / deployment target specified for the project
    		throw e;
    	}
    	if (wasType==null || installLocation ==null){
    		return null;
    	}
    	
    	// A later call for the same install reuses the loader and skips the directory scans below.
    	if (stubClassLoader_ == null || !installLocation.equals(wasInstallIPath_)) {
    		boolean emf32WASBundlePresent = false;
    		
    		//only need to check for the WAS bundle is its a RE (CDK = stub)
			if (!wasType.isStub()){
	    		IPath wsBundleDir = installLocation.append("plugins");
	    		ActiveBundleDirectoryFilter filter = new ActiveBundleDirectoryFilter(wsBundleDir.toFile(), 
	        			"org.eclipse.emf.ecore");
	    		emf32WASBundlePresent = filter.getActiveBundleDirectoryName()!=null;
			}
        	wasInstallIPath_ = installLocation;
        	 wasInstallIPath_.append("plugins").addTrailingSeparator();
        	
        	ArrayList libList = new ArrayList();
        	libList.add(new File("g:/astk/eclipse3.1/eclipse/workspace/webservices.jar/bin").toURL());
        	IExtensionRegistry registry = Platform.getExtensionRegistry();	
        	
        	//need to add WAS jars for depdencies
        	//trivially depending on entire bundle or more involved include lib files
        	IConfigurationElement[] configs = 
                    registry.getConfigurationElementsFor("com.ibm.ast.ws.v61.consumption.j2ee14", "waslibs"); //$NON-NLS-1$ 
            // An element with a bundle attribute picks the highest-version "bundle_*" directory
            // under its directory attribute, or under plugins when none is given. It adds that
            // directory, or the library inside it, and adds nothing if no such directory exists.
            // For example, org.foo_1.9 and org.foo_1.10 yield org.foo_1.10/lib.jar. An element
            // without a bundle attribute gives a library path relative to the install location.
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
            //add the commont BootStrap stuff for the Cmd
             URL bootStrapUrl =  EmitterLauncherPlugin.getDefault()
             	.getBundle().getEntry("/runtime/stub.jar");
             // The common bootstrap jar comes from this plugin's own bundle, not from the install.
             libList.add(bootStrapUrl);

           //add the stuff from the common library
        	addPluginLibraryJars(libList, "/commonlib");
        	
        	//need additional commonLibs
        	if (emf32WASBundlePresent){
        		addPluginLibraryJars(libList, "/lib3.2");
            }
        	else {
        		addPluginLibraryJars(libList, "/lib3.1");
            }
        	
        	URL[] urlArr = new URL[libList.size()];
            libList.toArray(urlArr);
            
             // The old loader is closed so the jars it opened are released before the new one
             // takes over.
             if (stubClassLoader_ != null) {
             	stubClassLoader_.close();
             }
             // The URL order is the search order: waslibs entries, then stub.jar, then /commonlib,
             // then /lib3.x.
             stubClassLoader_ = new URLClassLoader(urlArr,
            		this.getClass().getClassLoader());
        }
        
        return stubClassLoader_.loadClass(stubClassName);
	}
	
	/**
	 * Appends, in the bundle's enumeration order, the URL of each entry directly under libDir in
	 * this plugin's bundle.
	 */
	private void addPluginLibraryJars(ArrayList libList, String libDir){
    	Enumeration entries = EmitterLauncherPlugin
    		.getDefault()
    		.getBundle()
    		.getEntryPaths(libDir);

    	while (entries.hasMoreElements()) {
    		String key = (String) entries.nextElement();
    		URL newURL = EmitterLauncherPlugin
    		.getDefault()
    		.getBundle()
    		.getEntry(key);
			libList.add(newURL);
		}
	}
	
	protected Class loadStubClass() throws Exception {
		return loadStubClass(stubClassName_);
	}
	
	/**
	 * The stub needs a public no-arg constructor and public methods with exactly these parameter
	 * types, because getMethod matches them exactly. Any exception, including an
	 * InvocationTargetException thrown by the stub, becomes the returned error status.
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
		} catch (Exception ex){
			errorStatus =  StatusUtils.errorStatus(ex);
		}
		
        // Only non-OK results with a non-empty message are reported, so an error built with an
        // empty message, like the one below, is returned without another report.
        if (errorStatus.getSeverity() != IStatus.OK && !"".equals(errorStatus.getMessage())) {
            try {
                env.getStatusHandler().report(errorStatus);
            } catch (StatusException ex) {
                // a rejected warning turns into an error
                if (errorStatus.getSeverity() == IStatus.WARNING) {
            		  // Reached when the status handler rejects a warning; a rejected error falls
            		  // through and is returned unchanged.
            		  return StatusUtils.errorStatus("");
                }
            }
        }
		return errorStatus;
	}
	
	public void setJavaWSDLParam(JavaWSDLParameter param){
		// Replaces the emitter data that getProject and the stub both read.
		setEmitterData(param);
	}

}
