/*
 * Declares the mobile control protocol identifier as a compile-time constant.
 */
package one.agents.mobile.contract

const val MOBILE_PROTOCOL = "mobile-control/1.0"
