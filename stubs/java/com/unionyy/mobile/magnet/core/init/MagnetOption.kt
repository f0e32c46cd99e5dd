/*
 * Stand-in for the YY login SDK (Magnet), which no registry serves: the options the app sets
 * before Magnet.init. Kept as given; nothing reads them here.
 */
package com.unionyy.mobile.magnet.core.init

import android.app.Application

class MagnetOption {
    var application: Application? = null
    var appName: String? = null
    val udbOption = Udb()
    val thirdPartyOption = ThirdParty()

    fun udb(block: Udb.() -> Unit) = udbOption.block()

    fun thirdParty(block: ThirdParty.() -> Unit) = thirdPartyOption.block()

    class Udb {
        var appid: String? = null
        var appKey: String? = null
    }

    class ThirdParty {
        var source: Int = 0
        var appKey: String? = null
    }
}
