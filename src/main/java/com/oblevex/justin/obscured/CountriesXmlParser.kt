package com.oblevex.justin.obscured

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

/**
 * Reads the country list of the phone number screen (assets/countries.xml): every
 * `<country code="es" dialCode="+34" label="Spain"/>` element, in file order.
 */
class CountriesXmlParser {

    /**
     * One country: its ISO 3166 [code], its international [dialCode] (with the "+") and the
     * [label] shown. The spinner shows [toString].
     */
    data class CountryEntry(val code: String, val dialCode: String, val label: String) {
        override fun toString(): String = "$label ($dialCode)"
    }

    /** Parses [input] and closes it. A country element without all three attributes is skipped. */
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(input: InputStream): List<CountryEntry> {
        input.use { stream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(stream, null)
            val countries = ArrayList<CountryEntry>()
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "country") {
                    val code = parser.getAttributeValue(null, "code")
                    val dialCode = parser.getAttributeValue(null, "dialCode")
                    val label = parser.getAttributeValue(null, "label")
                    if (code != null && dialCode != null && label != null) {
                        countries.add(CountryEntry(code, dialCode, label))
                    }
                }
                event = parser.next()
            }
            return countries
        }
    }
}
