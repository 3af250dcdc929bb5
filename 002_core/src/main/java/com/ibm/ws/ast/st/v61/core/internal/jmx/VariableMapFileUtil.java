/*
 * Fills one of the inherited variable tables from the variables.xml file at cell, node or server
 * scope of a profile. The level argument chooses both the directory lookup and the table slot
 * variableMapTable[level]. Any level other than the cell or node constant is treated as server
 * level.
 */
package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.common.core.internal.jmx.AbstractVariableMapFileUtil;
import com.ibm.ws.ast.st.common.core.internal.jmx.VariableMapXmlFileHandler;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

public class VariableMapFileUtil extends AbstractVariableMapFileUtil {
	
	public VariableMapFileUtil( String aWasInstallRoot, String aProfileName, String aServerName) {
		super(aWasInstallRoot, aProfileName, aServerName);
	}
	
	/**
	 * Build the map for the given level.
	 */
	protected void buildVariableMapTable(int level) {
		try {
			String location;
			if (level == WASConfigModel.CELL_LEVEL_VARIABLE_MAP)
				location = WASConfigModelHelper.getCellLevelLocation(wasInstallRoot, profileName);
			else if (level == WASConfigModel.NODE_LEVEL_VARIABLE_MAP)
				location = WASConfigModelHelper.getNodeLevelLocation(wasInstallRoot, profileName);
			else
				location = WASConfigModelHelper.getServerLevelLocation(wasInstallRoot, profileName, serverName);
			
			// If the helper cannot resolve the directory, this logs at level 1 and returns,
			// leaving the table unchanged.
			if (location == null) {
				Logger.println(1, this, "buildVariableMapTable()", 
					"Variable map file cannot be found: level=" + level);
				return;
			}
			
			// Ensures the directory path ends with a separator before appending the file name, so
			// the path names variables.xml inside that directory.
			location = FileUtil.ensureEndingPathSeparator(location, true) + "variables.xml";
			
			// The level also indexes the table, so it must be a valid index into variableMapTable.
			VariableMapXmlFileHandler.loadVariableMap(location, variableMapTable[level]);
		}
		catch (Throwable e) {
			// Catching Throwable means a failed load is only logged, and the method never
			// propagates an error to its caller.
			Logger.println(1, this, "buildVariableMapTable()", "Failed to build variable map table.", e);
		}
	}
}
