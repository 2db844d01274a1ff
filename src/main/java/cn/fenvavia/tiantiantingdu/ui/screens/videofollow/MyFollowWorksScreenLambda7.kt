/*
 * Packs the coroutine scope, page size and the screen's shared paging state into a callable that
 * takes no arguments, so a caller can start a load later without holding these values itself.
 * Invoking it passes every captured value, in the same order, to runFollowWorksLoad.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import kotlinx.coroutines.CoroutineScope

internal class MyFollowWorksScreenLambda7(
    private val scope: CoroutineScope,
    private val nextPageIndex: MutableState<Int>,
    private val fetchedCount: MutableState<Int>,
    private val pageSize: Int,
    private val isLoading: MutableState<Boolean>,
    private val reloadRequested: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val expectedTotal: MutableState<Int>,
    private val seenPageGuids: MutableState<Set<String>>,
    private val allWorks: MutableState<List<ShowcaseWork>>,
    private val loadError: MutableState<String>,
    private val deletedGuids: MutableState<Set<String>>,
) : Function0<Any?> {
  /**
   * Returns whatever runFollowWorksLoad returns, typed as Any? to match Function0.
   */
  public override fun invoke(): Any? = runFollowWorksLoad(scope, nextPageIndex,
      fetchedCount, pageSize, isLoading, reloadRequested, noMore, expectedTotal,
      seenPageGuids, allWorks, loadError, deletedGuids)
}
