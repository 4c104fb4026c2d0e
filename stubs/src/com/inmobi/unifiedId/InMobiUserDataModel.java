// Stand-in for InMobi's user data for unified ids (com.inmobi.unifiedId.InMobiUserDataModel).
package com.inmobi.unifiedId;

public final class InMobiUserDataModel {
    private final InMobiUserDataTypes emailId;

    InMobiUserDataModel(InMobiUserDataTypes emailId) {
        this.emailId = emailId;
    }

    public InMobiUserDataTypes getEmailId() {
        return emailId;
    }

    /**
     * Only email here; InMobi's builder also takes phone number and extras.
     */
    public static final class Builder {
        private InMobiUserDataTypes emailId;

        public Builder emailId(InMobiUserDataTypes emailId) {
            this.emailId = emailId;
            return this;
        }

        public InMobiUserDataModel build() {
            return new InMobiUserDataModel(emailId);
        }
    }
}
