/*
 * Holds one shared Gson instance and a private SharedPreferences file, which is opened lazily on
 * first access.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import android.content.SharedPreferences

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp

import com.google.gson.Gson

internal val gson = Gson()

internal val prefs: SharedPreferences by lazy {
    TianTianTingDuApp.instance.getSharedPreferences("ttd_local_article", Context.MODE_PRIVATE)
}
