/*
 * Plain value holder for one label format: a tag name plus USA, EU and scrs232 codes, each
 * nullable.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils

data class LabelFormatEntry(val tagName: String?, val usaCode: String?, val euCode: String?, val scrs232: String?)
