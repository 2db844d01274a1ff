/*
 * Gson type token for parsing a list of ChapterModel.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.ChapterModel
import com.google.gson.reflect.TypeToken

class ChapterListType : TypeToken<List<ChapterModel>>()
