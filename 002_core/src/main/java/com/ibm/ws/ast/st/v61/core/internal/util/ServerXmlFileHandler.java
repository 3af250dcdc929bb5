package com.ibm.ws.ast.st.v61.core.internal.util;

import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.common.core.internal.config.AbstractServerXmlFileHandler;
import com.ibm.ws.ast.st.core.internal.util.XMLMemento;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModelHelper;

import java.io.IOException;

// util class
public class ServerXmlFileHandler extends AbstractServerXmlFileHandler{

	/**
	 * Private so that instances come only from the create factories.
	 */
	private ServerXmlFileHandler(String xmlFileName) {
		super(xmlFileName);
	}
	
	
   /**
    * Returns null when the install root or profile name is null or empty, or when no server-level
    * location is found; serverName itself is not checked here.
    */
   private static String computeServerXmlFilePath(String curWASInstallRoot, String profileName, String serverName) {
       if (curWASInstallRoot == null || curWASInstallRoot.length() == 0 || profileName == null || profileName.length() == 0) {
           Logger.println(1, ServerXmlFileHandler.class, "computeServerXmlFilePath()", "Cannot find the server xml file path.");
           return null;
       }
       String serverLevelLoc = WASConfigModelHelper.getServerLevelLocation(curWASInstallRoot, profileName, serverName);
       if (serverLevelLoc == null) {
           return null;
       }
       // Forcing a trailing separator means "…/server1" and "…/server1/" both become
       // "…/server1/server.xml".
       serverLevelLoc = FileUtil.ensureEndingPathSeparator(serverLevelLoc, true) + "server.xml";
       
       return serverLevelLoc;
   }   
   
   
   
   
   /*
    * Creates a handler for the given server.xml file; a load failure is logged and leaves the memento unset.
    */
   public static ServerXmlFileHandler create(String filePath) throws IOException {
       
       Logger.println(2, ServerXmlFileHandler.class, "create()", "Loading the server.xml file: " + filePath);
       
       // A null path from computeServerXmlFilePath ends up here, so bad location inputs surface as
       // IOException rather than as a null handler.
       if (filePath == null || filePath.length() == 0){
           Logger.println(0, ServerXmlFileHandler.class, "create()", "Cannot create server xml file handler since the file is empty.");
           throw new IOException("Cannot create server xml file handler since the file is empty.");
       }
       
       ServerXmlFileHandler handler = new ServerXmlFileHandler(filePath);
       try {
           handler.serverXmlMemento = XMLMemento.loadMemento(filePath);
       }
       catch (Exception e) {
           Logger.println(0, ServerXmlFileHandler.class, "loadFile()", "Server.xml file operation failed.", e);
       }
       
       return handler;
   }
    

   
   /*
    * Creates a handler for the server.xml of the given server in the given profile.
    */
   public static ServerXmlFileHandler create(String curWASInstallRoot, String profileName, String serverName) throws IOException {
       Logger.println(2, ServerXmlFileHandler.class, "create()", "Loading the server.xml file: curWASInstallRoot=" + curWASInstallRoot + ", profileName=" + profileName + ", serverName=" + serverName);
       
       // May be null; it is passed on unchecked so that create(String) raises the IOException.
       String filePath = computeServerXmlFilePath(curWASInstallRoot, profileName, serverName);

       return create(filePath);
   }  
   
   /**
    * A test function.
    */
   public static void main(String[] args) {
       
       ServerXmlFileHandler handler = null;
       try {
           String curWASInstallRoot = "D:/apps/WebSphereV6/AppServer";
           String profileName = "default";
           String serverName = "server1";
           
           handler = ServerXmlFileHandler.create(curWASInstallRoot, profileName, serverName);
           // Boolean rather than boolean: null means the setting could not be read.
           Boolean isJvmDebugModeOn = handler.isJvmDebugModeOn();
           if (isJvmDebugModeOn == null) {
               Logger.println(2, ServerXmlFileHandler.class, "main()", "Failed to get isJvmDebugModeOn");
           }
           else {
           	Logger.println(2, ServerXmlFileHandler.class, "main()", "isJvmDebugModeOn(): " + isJvmDebugModeOn);
           }
           
           // Saves only when the setter reports that it changed the document.
           if (handler.setIsJvmDebugModeOn(false, false, false)) {
               handler.save();
           }
           Logger.println(2, ServerXmlFileHandler.class, "main()", "After the change.");
           
           // A fresh handler rereads the file from disk, so this shows whether the saved change
           // took effect.
           handler = ServerXmlFileHandler.create(curWASInstallRoot, profileName, serverName);
           isJvmDebugModeOn = handler.isJvmDebugModeOn();
           if (isJvmDebugModeOn == null) {
               Logger.println(2, ServerXmlFileHandler.class, "main()", "Failed to get isJvmDebugModeOn");
           }
           else {
               Logger.println(2, ServerXmlFileHandler.class, "main()", "isJvmDebugModeOn(): " + isJvmDebugModeOn);
           }
           
           boolean isProfileEnabled = handler.isJvmProfileModeOn();
           Logger.println(2, ServerXmlFileHandler.class, "main()", "isJvmProfileModeOn(): " + isProfileEnabled);
           
           if (handler.setIsJvmProfileModeOn(true)) {
               handler.save();
           }
           Logger.println(2, ServerXmlFileHandler.class, "main()", "After the change.");
           
           handler = ServerXmlFileHandler.create(curWASInstallRoot, profileName, serverName);
           isProfileEnabled = handler.isJvmProfileModeOn();
           Logger.println(2, ServerXmlFileHandler.class, "main()", "isJvmProfileModeOn(): " + isProfileEnabled);
           
           
           boolean isOptDevEnv = handler.isOptimizedDevelopmentEnv();
           Logger.println(2, ServerXmlFileHandler.class, "main()", "isOptimizedDevelopmentEnv(): " + isOptDevEnv);
           
           if (handler.setIsOptimizedForDevelopmentEnv(true)) {
               handler.save();
           }
           Logger.println(2, ServerXmlFileHandler.class, "main()", "After the change.");
           
           handler = ServerXmlFileHandler.create(curWASInstallRoot, profileName, serverName);
           isOptDevEnv = handler.isOptimizedDevelopmentEnv();
           Logger.println(2, ServerXmlFileHandler.class, "main()", "isOptimizedDevelopmentEnv(): " + isOptDevEnv);          
       }
       catch (Throwable exc) {
           // Catching Throwable keeps any failure, including Errors, to a single log line.
           Logger.println(0, ServerXmlFileHandler.class, "main()", "Server xml file handler failed.", exc);
       }
   }
    

}
