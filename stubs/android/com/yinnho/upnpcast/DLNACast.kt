// Stand-in for UPnPCast (com.yinnho.upnpcast), which no registry serves: only the members the app calls.
package com.yinnho.upnpcast

import android.content.Context

object DLNACast {
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
