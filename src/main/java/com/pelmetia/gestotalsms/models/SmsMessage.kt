/*
 * Read-only record of one SMS, tied to a pairing by UUID; sentDate may be null.
 */
package com.pelmetia.gestotalsms.models

import java.util.Date

data class SmsMessage(
        val uuid: String,
        val pairingUuid: String,
        val phoneNumber: String,
        val message: String,
        val sent: Boolean,
        val creationDate: Date,
        val sentDate: Date?
)
