/*
 * Suspending entry point that refreshes the profile by delegating to refreshProfileSnapshot.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

suspend fun refreshProfileOnObserve() {
    refreshProfileSnapshot()
}
