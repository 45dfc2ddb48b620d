/*
 * A fixed list of mail app package names; the private constructor keeps the class from being
 * instantiated.
 */
package net.ixletro.android.tasker;

/**
 * Mail apps that broadcast "<package>.intent.action.EMAIL_RECEIVED" (event 425).
 */
final class EmailPackages {
    static final String[] packages = {"com.fsck.k9"};

    private EmailPackages() {
    }
}
