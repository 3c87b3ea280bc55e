/*
 * Indexes trusted CA certificates by their subject name so that a certificate's issuer can be
 * found and its signature checked against the matching entry. The constructor groups the given
 * certificates into sets keyed by subject principal. A lookup takes the certificate's issuer
 * principal, fetches that set, and returns the first member whose public key verifies the
 * certificate's signature. Equality and hash code depend only on the map, so two indexes built
 * from the same certificates compare equal.
 */
package app.security.certificates;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.tls.TrustRootIndex;

public final class CertificateIssuerIndex implements TrustRootIndex {
    /**
     * Maps each subject principal to every CA certificate with that subject. Several CAs can share
     * a name, which is why values are sets; insertion order is kept and equal certificates are
     * stored once.
     */
    public final LinkedHashMap<X500Principal, Set<X509Certificate>> issuersByPrincipal;

    public CertificateIssuerIndex(X509Certificate... caCerts) {
        this.issuersByPrincipal = new LinkedHashMap<>();
        // With no arguments the map stays empty, and every lookup then returns null.
        for (X509Certificate caCert : caCerts) {
            X500Principal principal = caCert.getSubjectX500Principal();
            Set<X509Certificate> existing = this.issuersByPrincipal.get(principal);
            if (existing == null) {
                existing = new LinkedHashSet<>();
                this.issuersByPrincipal.put(principal, existing);
            }
            existing.add(caCert);
        }
    }

    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        X500Principal issuerPrincipal = cert.getIssuerX500Principal();
        Set<X509Certificate> candidates = this.issuersByPrincipal.get(issuerPrincipal);
        if (candidates == null) {
            return null;
        }
        // Candidates are tried in the order they were passed to the constructor. For two CAs with
        // the same name, only the one whose key produced the signature passes.
        for (X509Certificate candidate : candidates) {
            try {
                // verify throws when the signature does not match this key, so reaching the return
                // means this candidate signed the certificate.
                cert.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception ignored) {
                // Keep trying other candidates.
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        // Intrinsics.areEqual is a null-tolerant equals, so this compares the two maps' contents,
        // including the sets and their certificates.
        return other == this || ((other instanceof CertificateIssuerIndex) && Intrinsics.areEqual(((CertificateIssuerIndex) other).issuersByPrincipal, issuersByPrincipal));
    }

    @Override
    public final int hashCode() {
        return issuersByPrincipal.hashCode();
    }
}
