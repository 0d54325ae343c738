/*
 * JUnit 3 test case class that declares no test methods.
 */
package com.melletix.k9.mail;

import junit.framework.TestCase;

public class AddressTest extends TestCase {
}
