/*
 * Supplies the StudyBookFullResponse type that ApiClient.post receives for parsing.
 */
package cn.fenvavia.tiantiantingdu.data

import com.google.gson.reflect.TypeToken

class StudyBookFullResponseTypeToken : TypeToken<StudyBookFullResponse>()
