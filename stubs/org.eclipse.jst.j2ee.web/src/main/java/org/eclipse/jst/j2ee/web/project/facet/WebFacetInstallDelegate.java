// Stand-in for the install delegate of the jst.web facet of JST's org.eclipse.jst.j2ee.web plug-in (not on Maven Central).
package org.eclipse.jst.j2ee.web.project.facet;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.ModuleCoreNature;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Makes the project a web module: a component whose root is WebContent, WEB-INF/web.xml and the context root.
 */
public class WebFacetInstallDelegate implements IDelegate
{
	/**
	 * This stub ignores the config argument and always uses WebContent and the project name as
	 * context root, while JST's delegate reads both from the facet install data model it is given.
	 */
	public void execute(IProject project, IProjectFacetVersion fv, Object config, IProgressMonitor monitor)
	throws CoreException
	{
		ModuleCoreNature.addModuleCoreNatureIfNecessary(project, monitor);
		IVirtualComponent c = ComponentCore.createComponent(project);
		c.create(0, monitor);
		IFolder webInf = project.getFolder("WebContent/WEB-INF");
		if (!webInf.exists()) {
			if (!webInf.getParent().exists()) {
				project.getFolder("WebContent").create(true, true, monitor);
			}
			webInf.create(true, true, monitor);
		}
		c.getRootFolder().createLink(new Path("/WebContent"), 0, monitor);
		if (!webInf.getFile("web.xml").exists()) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app version=\"" + fv.getVersionString()
				+ "\">\n\t<display-name>" + project.getName() + "</display-name>\n</web-app>\n";
			webInf.getFile("web.xml").create(new ByteArrayInputStream(xml.getBytes()), true, monitor);
		}
		c.setMetaProperty("context-root", project.getName());
	}
}
