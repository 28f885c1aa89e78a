/*
 * Copies a certificate's subject, issuer, serial number, validity bounds and signature algorithm
 * into map entries as plain values, and keeps the certificate itself in a field.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Details of the certificate that signed a debuggable build, reported with
 * {@code ErrorCode.DEBUGGABLE_BUILD_CERTIFICATE}.
 */
final class CertificateInfo extends HashMap<String, Object> {
   final X509Certificate certificate;

   CertificateInfo(X509Certificate certificate) {
      this.certificate = certificate;
      put("subject", certificate.getSubjectX500Principal().getName());
      put("issuer", certificate.getIssuerX500Principal().getName());
      // The serial number is written in hexadecimal, for example 255 becomes "ff"; the validity
      // bounds are epoch milliseconds.
      put("serialNumber", certificate.getSerialNumber().toString(16));
      put("notBefore", certificate.getNotBefore().getTime());
      put("notAfter", certificate.getNotAfter().getTime());
      put("signatureAlgorithm", certificate.getSigAlgName());
   }
}
