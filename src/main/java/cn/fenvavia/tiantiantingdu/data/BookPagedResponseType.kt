/*
 * Gson type token for parsing a BookPagedResponse.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.BookPagedResponse
import com.google.gson.reflect.TypeToken

class BookPagedResponseType : TypeToken<BookPagedResponse>()
