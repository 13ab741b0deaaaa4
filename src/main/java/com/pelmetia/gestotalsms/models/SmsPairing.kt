/*
 * Read-only record of a phone pairing, linked to its request by smsPairingRequestUuid; lastPing
 * may be null.
 */
package com.pelmetia.gestotalsms.models

import java.util.Date

data class SmsPairing(
        val uuid: String,
        val smsPairingRequestUuid: String,
        val serialNumber: String,
        val phoneName: String,
        val phoneID: String,
        val active: Boolean,
        val creationDate: Date,
        val lastPing: Date?
)
