/*
 * Exception for an expired login; its default message asks the user to log in again.
 */
package cn.fenvavia.tiantiantingdu.data.net

class UnauthorizedException(message: String = "登录已过期，请重新登录") : Exception(message)
