/*
 * Gson type token that carries the AppFeaturesRaw type for parsing.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.AppFeaturesRaw
import com.google.gson.reflect.TypeToken

class AppFeaturesRawType : TypeToken<AppFeaturesRaw>()
