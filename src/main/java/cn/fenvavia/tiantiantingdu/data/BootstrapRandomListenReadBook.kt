/*
 * Suspend entry point that delegates to SessionManager.loadRandomListenReadBook.
 */
package cn.fenvavia.tiantiantingdu.data

suspend fun bootstrapRandomListenReadBook() {
    SessionManager.loadRandomListenReadBook()
}
