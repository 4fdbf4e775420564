// Stands in for the Datalogic USB SDK's label format record (a tag and its codes).
package com.belnozo.aladdin.aladdinusbscannersdk.utils

class LabelFormat(val tagName: String?, val usaCode: String?, val euCode: String?, val scrs232: String?)
