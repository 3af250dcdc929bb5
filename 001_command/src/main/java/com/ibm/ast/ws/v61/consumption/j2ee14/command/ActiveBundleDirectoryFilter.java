package com.ibm.ast.ws.v61.consumption.j2ee14.command;

import java.io.File;
import java.io.FilenameFilter;

public class ActiveBundleDirectoryFilter implements FilenameFilter {
	
	private File bundlesParent_;
	private String deployedBundleRootName_;
	
	public ActiveBundleDirectoryFilter(File bundlesParent, String bundleRootName){
		bundlesParent_ = bundlesParent;
		deployedBundleRootName_ = new StringBuffer(String.valueOf(bundleRootName)).append("_").toString(); 
	}

	public boolean accept(File dir, String name) {
		if (name.startsWith(deployedBundleRootName_)){
			return true;
		}
		return false;
	}

	public String getActiveBundleDirectoryName(){
		String []bundles = bundlesParent_.list(this);
		String max = null;
		if (bundles == null){
			return null;
		}
		for (int j=0; j < bundles.length; j++){
			if (max == null){
				max = bundles[j];
			} else if (bundles[j].compareTo(max)>0){
				max = bundles[j];
			}
		}
		return max;
	}
}
