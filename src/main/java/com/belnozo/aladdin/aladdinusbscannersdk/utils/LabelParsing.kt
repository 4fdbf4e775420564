/*
 * Converts a LabelFormat into a LabelFormatEntry, passing its four same-named properties in order;
 * visible only inside this module.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils

internal fun LabelFormat.toLabelFormatEntry(): LabelFormatEntry {
    return LabelFormatEntry(tagName, usaCode, euCode, scrs232)
}
