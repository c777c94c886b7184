package com.nb.lib;

/**
 * An SDK of the app's that SDKCenter holds under a name.
 */
public interface ISDK {
}
