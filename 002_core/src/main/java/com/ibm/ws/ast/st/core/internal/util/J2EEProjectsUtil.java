package com.ibm.ws.ast.st.core.internal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.model.ModuleDelegate;

/**
 * Looks up J2EE modules of the workspace.
 */
public class J2EEProjectsUtil {
	/** Returns the enterprise application module of that name, or null. */
	public static IModule getEnterpriseApplication(String name) {
		// Names are compared exactly, case included. If several EARs share a name, the first one
		// returned wins.
		IModule[] ears = ServerUtil.getModules("jst.ear");
		for (int i = 0; i < ears.length; i++)
			if (ears[i].getName().equals(name))
				return ears[i];
		return null;
	}

	/** Returns the child modules (IModule) of the module. */
	public static List getChildModuleLst(IModule module) {
		ModuleDelegate delegate = (ModuleDelegate) module.loadAdapter(ModuleDelegate.class, null);
		// The list from Arrays.asList has a fixed size, so callers must not add to it or remove
		// from it.
		return delegate == null ? new ArrayList() : Arrays.asList(delegate.getChildModules());
	}
}
