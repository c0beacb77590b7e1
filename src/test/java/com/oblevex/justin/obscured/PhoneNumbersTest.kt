package com.oblevex.justin.obscured

import com.oblevex.justin.obscured.CountriesXmlParser.CountryEntry
import com.oblevex.justin.obscured.PhoneNumberParser.ParsedNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The registered number: built from the two fields, checked, and read from the line number. */
class PhoneNumbersTest {

    @Test
    fun buildsOneInternationalFormWhateverIsTyped() {
        assertEquals("+34612345678", PhoneNumbers.buildNumber("+34", "612 34 56 78"))
        // National trunk prefix dropped, prefix typed without "+"
        assertEquals("+447911123456", PhoneNumbers.buildNumber("44", "07911 123456"))
        // Where the leading zero belongs to the number, it stays
        assertEquals("+390612345678", PhoneNumbers.buildNumber("+39", "06 1234 5678"))
    }

    @Test
    fun validatesAgainstTheNumberingPlanOfTheCountry() {
        assertTrue(PhoneNumbers.isValid("+34612345678"))
        assertFalse(PhoneNumbers.isValid("+3461234567"))
        assertFalse(PhoneNumbers.isValid("612345678"))
        assertFalse(PhoneNumbers.isValid("+"))
    }

    @Test
    fun splitsTheLineNumberIntoTheFieldsOfTheCountryList() {
        val countries = listOf(
            CountryEntry("us", "+1", "United States"),
            CountryEntry("ca", "+1", "Canada"),
            CountryEntry("es", "+34", "Spain")
        )
        assertEquals(ParsedNumber("+34", "612345678", "es"), PhoneNumberParser.parse("+34 612 345 678", countries))
        // A shared dialling code goes to the number's own region, not the first entry
        assertEquals(ParsedNumber("+1", "6135550123", "ca"), PhoneNumberParser.parse("0016135550123", countries))
        // Without a country code only the national field is filled
        assertEquals(ParsedNumber(null, "612345678", null), PhoneNumberParser.parse("612-345-678", countries))
        assertEquals(ParsedNumber(null, null, null), PhoneNumberParser.parse("+", countries))
    }
}
