/* Stand-in for WebSphere 6.1's com.ibm.wsspi.ssl.RetrieveSignersHelper (SSL signer exchange). */
package com.ibm.wsspi.ssl;

/** Accepts the server's signer certificates into the client trust store. The stand-in's admin connections do not use
 *  SSL, so there is no signer to retrieve and the call does nothing. */
public class RetrieveSignersHelper {
	private static final RetrieveSignersHelper instance = new RetrieveSignersHelper();

	/** @return the one helper */
	public static RetrieveSignersHelper getInstance() {
		return instance;
	}

	/** Does nothing: see the class comment. */
	public void autoAcceptSignerAndStoreInTrustStore() {
	}
}
