package com.ibm.ws.ast.st.v61.example.tests;

import org.junit.runner.RunWith;

/**
 * The one suite surefire runs: every *Test class of the test bundle, inside Equinox.
 */
@RunWith(OsgiSuite.class)
public class AllTests {
}
