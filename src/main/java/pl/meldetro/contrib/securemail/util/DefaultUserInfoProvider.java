/*
 * Subclass of UserInfoProvider with an empty body, so it inherits all of its behavior unchanged.
 */
package pl.meldetro.contrib.securemail.util;

import pl.meldetro.smimelib.UserInfoProvider;

public class DefaultUserInfoProvider extends UserInfoProvider {
}
