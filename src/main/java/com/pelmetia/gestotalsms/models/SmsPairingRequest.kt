/*
 * Read-only pairing request that embeds a full SmsPairing, while SmsPairing points back only by
 * request UUID.
 */
package com.pelmetia.gestotalsms.models

import java.util.Date

data class SmsPairingRequest(
        val uuid: String,
        val serialNumber: String,
        val phoneName: String,
        val phoneID: String,
        val creationDate: Date,
        val expired: Boolean,
        val smsPairing: SmsPairing
)
