/*
 * Defines the request codes that HomeFragment uses to match its permission callbacks.
 */
@file:JvmName("HomeFragmentKt")

package com.pelmetia.gestotalsms.fragments

const val PERMISSION_REQUEST_CAMERA = 0;
const val SMS_PERMISSION_REQUEST = 100;
