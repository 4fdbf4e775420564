// Stands in for the Datalogic USB SDK's weight reading, as parsed from a weight frame.
package com.belnozo.aladdin.aladdinusbscannersdk.model

enum class WeightUnit { KG, LB }

class ScaleData(val status: Int, val weight: Double, val unit: WeightUnit)
