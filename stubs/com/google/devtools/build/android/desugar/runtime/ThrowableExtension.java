/*
 * Stand-in for the desugar runtime's ThrowableExtension, which Android's build tools add to apps
 * compiled for old Android versions and which no package registry serves: the member the app's
 * code calls, doing the same as on a current Java.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
