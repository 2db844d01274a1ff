/*
 * Handles a tap on a work card, unless edit mode is on.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

internal class WorkClickAction(
  private val item: ShowcaseWork,
  private val isEditMode: MutableState<Boolean>,
) : () -> Unit {
  public override fun invoke() {
    if (isEditMode.value) return
    // Status 1 shows a toast saying synthesis is still running, and status 3 one saying it failed;
    // any other status opens the detail screen, with an empty guid when the guid is null.
    when (item.status) {
      1 -> ToastManager.show("合成中，请稍等")
      3 -> ToastManager.show("合成失败，请重新配音")
      else -> Router.push(AppDestination.FollowWorkDetail(item.guid ?: ""))
    }
  }
}
