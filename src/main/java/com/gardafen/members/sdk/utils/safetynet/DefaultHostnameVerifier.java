package com.gardafen.members.sdk.utils.safetynet;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Checks that a certificate was issued for a host name. The DNS names of the subject alternative
 * names are matched; only when the certificate has none is the subject's common name (CN) used.
 * Names compare case-insensitively, and a wildcard name "*.example.com" matches exactly one
 * label, e.g. "a.example.com" but neither "example.com" nor "a.b.example.com".
 */
public final class DefaultHostnameVerifier {

    /**
     * Subject alternative name type of a DNS name (RFC 5280).
     */
    private static final int SUBJECT_ALT_NAME_DNS = 2;

    public boolean verify(String host, X509Certificate certificate) {
        if (host == null || host.isEmpty() || certificate == null) {
            return false;
        }
        String normalizedHost = normalize(host);

        List<String> names = getDnsSubjectAltNames(certificate);
        if (names.isEmpty()) {
            String commonName = getCommonName(certificate);
            if (commonName != null) {
                names.add(commonName);
            }
        }
        for (String name : names) {
            if (matches(normalizedHost, normalize(name))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getDnsSubjectAltNames(X509Certificate certificate) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> entry : altNames) {
                    if (entry != null && entry.size() >= 2
                            && entry.get(0) instanceof Integer && (Integer) entry.get(0) == SUBJECT_ALT_NAME_DNS
                            && entry.get(1) instanceof String) {
                        names.add((String) entry.get(1));
                    }
                }
            }
        } catch (CertificateParsingException ignored) {
            // An unreadable extension counts as no alternative names.
        }
        return names;
    }

    /**
     * The most specific (last in RFC 2253 order, i.e. first listed) CN of the subject, or null.
     */
    private static String getCommonName(X509Certificate certificate) {
        String subject = certificate.getSubjectX500Principal().getName();
        // RFC 2253 separates the RDNs with commas; a comma inside a value is escaped as "\,".
        for (String rdn : subject.split("(?<!\\\\),")) {
            String part = rdn.trim();
            if (part.regionMatches(true, 0, "CN=", 0, 3)) {
                return part.substring(3).replace("\\,", ",");
            }
        }
        return null;
    }

    private static boolean matches(String host, String pattern) {
        if (pattern.isEmpty()) {
            return false;
        }
        if (!pattern.startsWith("*.")) {
            return host.equals(pattern);
        }
        String suffix = pattern.substring(1); // ".example.com"
        if (!host.endsWith(suffix)) {
            return false;
        }
        String label = host.substring(0, host.length() - suffix.length());
        return !label.isEmpty() && label.indexOf('.') == -1;
    }

    /**
     * Lower case, without a trailing dot.
     */
    private static String normalize(String name) {
        String result = name.trim().toLowerCase(Locale.US);
        if (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
