/*
 * Default content-type function that gives every item the same null type.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

internal val DeviceLimitSheetDefaultContentType: (Any?) -> Any? = { null }
