package com.oblevex.justin.obscured

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Splits the phone's own line number into the fields of the registration screen, against the
 * country list that screen shows.
 */
object PhoneNumberParser {

    /**
     * The parts found: [countryCode] is the dialling code as the country list writes it ("+34"),
     * [nationalNumber] the digits after it, [countryIso] the list's ISO code ("es"). A part that
     * could not be told is null.
     */
    data class ParsedNumber(val countryCode: String?, val nationalNumber: String?, val countryIso: String?)

    private val util: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * A number in international form ("+34 612 345 678", "0034612345678") gives all three parts;
     * its country is the list entry of the number's region, else the first entry with its
     * dialling code. A number without a country code gives its digits as the national number only.
     */
    fun parse(number: String, countries: List<CountriesXmlParser.CountryEntry>): ParsedNumber {
        val trimmed = number.trim()
        val digits = trimmed.filter { it.isDigit() }
        val international = when {
            trimmed.startsWith("+") -> "+$digits"
            digits.startsWith("00") -> "+" + digits.substring(2)
            else -> return ParsedNumber(null, digits, null)
        }
        return try {
            val parsed = util.parse(international, null)
            val dialCode = "+" + parsed.countryCode
            val region = util.getRegionCodeForNumber(parsed)
            val entry = countries.firstOrNull { region != null && it.code.equals(region, ignoreCase = true) }
                ?: countries.firstOrNull { it.dialCode == dialCode }
            ParsedNumber(entry?.dialCode ?: dialCode, util.getNationalSignificantNumber(parsed), entry?.code)
        } catch (e: NumberParseException) {
            ParsedNumber(null, null, null)
        }
    }
}
