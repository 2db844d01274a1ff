/*
 * The three states a load can be in: Loading, Error and Ready.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

enum class QuoteState { Loading, Error, Ready }
