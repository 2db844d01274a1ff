/*
 * Wraps a single optional guid, which is null unless one is supplied.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class UploadFileData(val guid: String? = null)
