/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.melletix.k9.activity.setup;

class OAuthSetupFragment$1 {
}
