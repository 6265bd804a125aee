package com.raltarex.blackbird.contacts

/** One address-book number; the Blackbird fields are set when discovery matches it. */
class PhoneContact(val name: String, val number: String, val normPhone: String) {
    var blackbirdUserId: Long? = null
    var blackbirdUsername: String? = null
}
