/*
 * Turns programme-guide XML text into programmes sorted by start time. A single pull-parser loop
 * keeps the channel, times and title of the current programme in local variables, and builds a
 * Program when that programme's end tag arrives. Text that contains DTD or entity declarations is
 * refused before parsing begins.
 */
package family.tv

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

object EpgImport {
    fun parse(text: String): List<Program> {
        // The check ignores case, and failing it throws IllegalArgumentException instead of
        // returning an empty list.
        require(!text.contains("<!DOCTYPE", true) && !text.contains("<!ENTITY", true)) { "DTD/entities are not accepted" }
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(text))
        val rows = mutableListOf<Program>()
        // The title is cleared at each programme start, so a programme without a title does not
        // inherit the previous programme's title.
        var channel = ""; var start = ""; var stop = ""; var title = ""
        // The loop reads eventType and then advances once at the bottom. nextText leaves the
        // parser on the title's END_TAG, so the programme check below still works.
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    channel = parser.getAttributeValue(null, "channel").orEmpty()
                    start = parser.getAttributeValue(null, "start").orEmpty()
                    stop = parser.getAttributeValue(null, "stop").orEmpty()
                    title = ""
                }
                "title" -> title = parser.nextText()
            }
            // Programmes with unreadable or inverted times are skipped.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") runCatching {
                val from = Rules.xmlTime(start); val till = Rules.xmlTime(stop)
                // Equal start and stop times also fail this check, and runCatching drops that row.
                require(till > from)
                rows += Program(channel, title.ifBlank { "Schedule unavailable" }, from, till)
            }
            parser.next()
        }
        // sortedBy is stable, so programmes with the same start keep their document order.
        return rows.sortedBy { it.start }
    }
}
