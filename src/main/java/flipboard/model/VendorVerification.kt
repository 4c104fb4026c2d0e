/*
 * Carries a vendor verification's script, URL, vendor key and parameters, all nullable.
 */
package flipboard.model

import base.Subscription

class VendorVerification(
    val script: String?, val url: String?, val vendorKey: String?,
    val verificationParameters: String?
) : Subscription()
