/*
 * Exception whose Type value puts a network failure into one of the four categories its nested
 * enum declares.
 */
package cn.fenvavia.tiantiantingdu.data.net

class NetworkError(val type: Type, message: String) : Exception(message) {
    enum class Type {
        InvalidResponse,
        Unauthorized,
        HttpError,
        ApiError
    }
}
