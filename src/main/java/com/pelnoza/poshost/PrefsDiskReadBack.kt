package com.pelnoza.poshost

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads a SharedPreferences XML file back from disk as a map of entry name to raw value
 * string, and checks it against expected values.
 */
object PrefsDiskReadBack {

    /** Returns the parsed entries, or `null` when the file is missing, empty or unparsable. */
    fun read(file: File): Map<String, String>? {
        // Empty files return null up front rather than through a parse exception.
        if (!file.isFile || file.length() == 0L) return null
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // Refuse DOCTYPE declarations (external entities); ignored where unsupported.
            runCatching {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val root = factory.newDocumentBuilder().parse(file).documentElement
            val values = HashMap<String, String>()
            val children = root.childNodes
            for (i in 0 until children.length) {
                // Whitespace text nodes between entries are not Elements and are skipped.
                val element = children.item(i) as? Element ?: continue
                val name = element.getAttribute("name")
                if (name.isEmpty()) continue
                // Other tags, such as string sets, are left out, so an expected entry of that kind
                // never matches.
                when (element.tagName) {
                    "string" -> values[name] = element.textContent
                    "int", "long", "boolean", "float" -> values[name] = element.getAttribute("value")
                }
            }
            values
        } catch (e: Exception) {
            null
        }
    }

    /** True when the file is readable and every expected entry has exactly the given value. */
    fun matches(file: File, expected: Map<String, String?>): Boolean {
        val actual = read(file) ?: return false
        // An empty expected map yields true for any file that parses.
        return expected.all { (key, value) -> actual[key] == value }
    }
}
