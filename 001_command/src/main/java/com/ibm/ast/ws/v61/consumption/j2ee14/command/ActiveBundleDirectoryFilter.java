/*
 * Finds, among the entries of one directory whose names start with a bundle root name plus "_",
 * the one with the highest version suffix. Dot-separated segments compare as numbers when both are
 * all digits and as strings otherwise. The name with more segments wins a tie.
 */
package com.ibm.ast.ws.v61.consumption.j2ee14.command;

import java.io.File;
import java.io.FilenameFilter;

public class ActiveBundleDirectoryFilter implements FilenameFilter {
	
	private File bundlesParent_;
	private String deployedBundleRootName_;
	
	public ActiveBundleDirectoryFilter(File bundlesParent, String bundleRootName){
		bundlesParent_ = bundlesParent;
		// The "_" keeps root "org.foo" from matching "org.foobar_1.0".
		deployedBundleRootName_ = bundleRootName + "_"; 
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
		// File.list returns null when the directory is missing or isn't a directory, which callers
		// treat as "bundle not present".
		if (bundles == null){
			return null;
		}
		for (int j=0; j < bundles.length; j++){
			if (max == null){
				max = bundles[j];
			} else if (compareVersions(bundles[j], max)>0){
				max = bundles[j];
			}
		}
		return max;
	}

	/**
	 * Compares the versions of two bundle names, numeric segments as numbers.
	 */
	private int compareVersions(String name1, String name2){
		String []segments1 = name1.substring(deployedBundleRootName_.length()).split("\\.");
		String []segments2 = name2.substring(deployedBundleRootName_.length()).split("\\.");
		for (int i=0; i < segments1.length && i < segments2.length; i++){
			int result = segments1[i].matches("\\d+") && segments2[i].matches("\\d+")
				? new Long(segments1[i]).compareTo(new Long(segments2[i])) : segments1[i].compareTo(segments2[i]);
			if (result != 0){
				return result;
			}
		}
		// Equal shared segments let the longer name win: "1.2.3" beats "1.2", and "1.10" beats
		// "1.9" earlier because 10 > 9 numerically.
		return segments1.length - segments2.length;
	}
}
