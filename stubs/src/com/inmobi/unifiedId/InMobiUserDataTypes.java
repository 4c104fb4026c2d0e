// Stand-in for InMobi's hashed identifier set (com.inmobi.unifiedId.InMobiUserDataTypes).
package com.inmobi.unifiedId;

public final class InMobiUserDataTypes {
    public final String md5;
    public final String sha1;
    public final String sha256;

    InMobiUserDataTypes(String md5, String sha1, String sha256) {
        this.md5 = md5;
        this.sha1 = sha1;
        this.sha256 = sha256;
    }

    public static final class Builder {
        private String md5;
        private String sha1;
        private String sha256;

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder sha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder sha256(String sha256) {
            this.sha256 = sha256;
            return this;
        }

        public InMobiUserDataTypes build() {
            return new InMobiUserDataTypes(md5, sha1, sha256);
        }
    }
}
