package com.oblevex.justin.obscured

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * The phone number that is registered: built from the dialling code and the national number the
 * user typed, and checked against the numbering plan of its country (libphonenumber).
 */
object PhoneNumbers {

    private val util: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * The international number for [prefix] ("+34", "34") and [number] ("612 34 56 78") in
     * E.164 form ("+34612345678"): separators and a national trunk prefix ("0" in "07911 123456"
     * under "+44") are dropped, so one phone always gives the same number. A number that cannot
     * be parsed comes back as "+", the prefix digits and the number digits.
     */
    fun buildNumber(prefix: String, number: String): String {
        val joined = "+" + prefix.filter { it.isDigit() } + number.filter { it.isDigit() }
        return try {
            util.format(util.parse(joined, null), PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            joined
        }
    }

    /** True when [fullPhone], an international number, is a valid number of its country. */
    fun isValid(fullPhone: String): Boolean = try {
        util.isValidNumber(util.parse(fullPhone, null))
    } catch (e: NumberParseException) {
        false
    }
}
