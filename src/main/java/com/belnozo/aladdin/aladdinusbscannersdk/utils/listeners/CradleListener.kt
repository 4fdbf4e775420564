/*
 * Callbacks reporting whether a cradle is docked and whether it is linked.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

interface CradleListener {
    fun onDockListener(docked: Boolean)
    fun onLinkListener(linked: Boolean)
}
