/*
 * A map of a certificate's subject name, issuer name and serial number.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * The fields of a signing certificate that the SDK reports.
 */
class CertificateEvent extends HashMap<String, Object> {
    CertificateEvent(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
        // The serial is written in lowercase hex, so serial 255 becomes "ff".
        put("serial", certificate.getSerialNumber().toString(16));
    }
}
