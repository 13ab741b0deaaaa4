/*
 * Settings model with one mutable field, pairingUUID, changeable after creation.
 */
package com.pelmetia.gestotalsms.models

data class Settings(var pairingUUID: String)
