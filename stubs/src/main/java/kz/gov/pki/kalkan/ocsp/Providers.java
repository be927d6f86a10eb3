// Part of the stand-in for the crypto library's OCSP classes: picks the JCA provider for a provider name.
package kz.gov.pki.kalkan.ocsp;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Resolves provider names; an unknown or absent name falls back to a private Bouncy Castle instance. */
final class Providers {

    private static final Provider BC = new BouncyCastleProvider();

    private Providers() {
    }

    static Provider get(String name) {
        Provider p = name == null ? null : Security.getProvider(name);
        return p != null ? p : BC;
    }
}
