/*
 * Holds the result of one TLS certificate check: the negotiated protocol, the server certificate's
 * fields, the days left before it expires and the HTTP status read over the same connection.
 * Instances are immutable and are made only through the nested builder. The certificate check
 * sensor in this package fills the builder and returns the built object as its reading.
 */
package net.ixrelia.saymon.agent.sensor.http;

public class SSLCertificateInfo {

    /**
     * Protocol name reported by the negotiated TLS session, such as TLSv1.3.
     */
    private final String sslProtocol;
    /**
     * X.509 version number as reported by the certificate, usually 3.
     */
    private final int version;
    /**
     * Decimal text of the certificate's serial number.
     */
    private final String serialNumber;
    /**
     * Issuer and subject hold X.500 distinguished names as text.
     */
    private final String issuer;
    private final String subject;
    /**
     * The validity bounds are kept as formatted strings rather than dates, so consumers receive
     * exactly the text that the sensor produced.
     */
    private final String notBefore;
    private final String notAfter;
    /**
     * Comma-joined string alternative names, or null when the certificate has none.
     */
    private final String subjectAltNames;
    /**
     * Whole days from the time of the check to notAfter, truncated; it is negative once the
     * certificate has expired.
     */
    private final int daysUntilExpiration;
    /**
     * Zero means no status was read, either because the endpoint was not https or because the
     * request failed.
     */
    private final int httpStatus;

    /**
     * Package-private, so code outside this package must go through the builder.
     */
    SSLCertificateInfo(final String sslProtocol,
                       final int version,
                       final String serialNumber,
                       final String issuer,
                       final String subject,
                       final String notBefore,
                       final String notAfter,
                       final String subjectAltNames,
                       final int daysUntilExpiration,
                       final int httpStatus) {
        this.sslProtocol = sslProtocol;
        this.version = version;
        this.serialNumber = serialNumber;
        this.issuer = issuer;
        this.subject = subject;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.subjectAltNames = subjectAltNames;
        this.daysUntilExpiration = daysUntilExpiration;
        this.httpStatus = httpStatus;
    }

    /**
     * Each call returns a fresh builder with every field unset.
     */
    public static SSLCertificateInfoBuilder builder() {
        return new SSLCertificateInfoBuilder();
    }

    public String getSslProtocol() {
        return this.sslProtocol;
    }

    public int getVersion() {
        return this.version;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getNotBefore() {
        return this.notBefore;
    }

    public String getNotAfter() {
        return this.notAfter;
    }

    public String getSubjectAltNames() {
        return this.subjectAltNames;
    }

    public int getDaysUntilExpiration() {
        return this.daysUntilExpiration;
    }

    public int getHttpStatus() {
        return this.httpStatus;
    }

    /**
     * Mutable collector whose fields start as null or zero; any setter not called leaves that
     * default in the built object.
     */
    public static class SSLCertificateInfoBuilder {

        private String sslProtocol;
        private int version;
        private String serialNumber;
        private String issuer;
        private String subject;
        private String notBefore;
        private String notAfter;
        private String subjectAltNames;
        private int daysUntilExpiration;
        private int httpStatus;

        /**
         * Package-private; obtain instances through SSLCertificateInfo.builder().
         */
        SSLCertificateInfoBuilder() {
        }

        /**
         * Every setter returns this, so calls can be chained in any order.
         */
        public SSLCertificateInfoBuilder sslProtocol(final String sslProtocol) {
            this.sslProtocol = sslProtocol;
            return this;
        }

        public SSLCertificateInfoBuilder version(final int version) {
            this.version = version;
            return this;
        }

        public SSLCertificateInfoBuilder serialNumber(final String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public SSLCertificateInfoBuilder issuer(final String issuer) {
            this.issuer = issuer;
            return this;
        }

        public SSLCertificateInfoBuilder subject(final String subject) {
            this.subject = subject;
            return this;
        }

        public SSLCertificateInfoBuilder notBefore(final String notBefore) {
            this.notBefore = notBefore;
            return this;
        }

        public SSLCertificateInfoBuilder notAfter(final String notAfter) {
            this.notAfter = notAfter;
            return this;
        }

        public SSLCertificateInfoBuilder subjectAltNames(final String subjectAltNames) {
            this.subjectAltNames = subjectAltNames;
            return this;
        }

        public SSLCertificateInfoBuilder daysUntilExpiration(final int daysUntilExpiration) {
            this.daysUntilExpiration = daysUntilExpiration;
            return this;
        }

        public SSLCertificateInfoBuilder httpStatus(final int httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        /**
         * Copies the current values into a new immutable instance, so the builder can be reused or
         * changed afterwards without affecting objects already built.
         */
        public SSLCertificateInfo build() {
            return new SSLCertificateInfo(this.sslProtocol, this.version, this.serialNumber, this.issuer, this.subject, this.notBefore, this.notAfter, this.subjectAltNames, this.daysUntilExpiration, this.httpStatus);
        }

        /**
         * Lists every builder field, including unset ones, which show as null or 0.
         */
        @Override
        public String toString() {
            return "SSLCertificateInfo.SSLCertificateInfoBuilder(sslProtocol=" + this.sslProtocol + ", version=" + this.version + ", serialNumber=" + this.serialNumber + ", issuer=" + this.issuer + ", subject=" + this.subject + ", notBefore=" + this.notBefore + ", notAfter=" + this.notAfter + ", subjectAltNames=" + this.subjectAltNames + ", daysUntilExpiration=" + this.daysUntilExpiration + ", httpStatus=" + this.httpStatus + ")";
        }
    }
}
