// Robolectric set-up for every run (tests and the start), registered as surefire's JUnit listener:
// installs the stand-ins that the host lacks before any test runs.
package ru.telretia.webveil;

import java.security.Security;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class StubSetup extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new StubKeyStoreProvider());
    }
}
