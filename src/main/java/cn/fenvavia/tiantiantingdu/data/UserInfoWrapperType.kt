/*
 * Gson type token for parsing a UserInfoWrapper.
 */
package cn.fenvavia.tiantiantingdu.data

import cn.fenvavia.tiantiantingdu.data.model.UserInfoWrapper
import com.google.gson.reflect.TypeToken

class UserInfoWrapperType : TypeToken<UserInfoWrapper>()
