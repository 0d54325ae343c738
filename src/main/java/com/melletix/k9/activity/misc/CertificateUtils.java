/*
 * Declares an empty inner class Issuer and no methods or fields.
 */
package com.melletix.k9.activity.misc;

public class CertificateUtils
{
    public class Issuer
    {

    }
}
