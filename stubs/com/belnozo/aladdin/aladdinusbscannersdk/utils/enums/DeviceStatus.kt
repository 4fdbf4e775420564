// Stands in for the Datalogic USB SDK's device status type; no caller names a value.
package com.belnozo.aladdin.aladdinusbscannersdk.utils.enums

enum class DeviceStatus
