/*
 * Draws one word row of the learn-words list for a given index. It first settles change flags for
 * the scope and the index, then skips the body when those flags and the composer allow it.
 * Otherwise it reads the word and works out the current-row and cover flags from the shared state
 * holders. It passes these, with a remembered click callback that selects that index on the view
 * model, to WordRow.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class UnitStudyScreenKt$LearnWordsContent$lambda$58$lambda$57$lambda$56$$inlined$itemsIndexed$default$3 extends Lambda<Unit> implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    final List<Object> $items;
    final State<Integer> $learnCurrent$delegate;
    final State<? extends Set<Integer>> $revealedCn$delegate;
    final State<? extends Set<Integer>> $revealedEn$delegate;
    final State<Integer> $coverIndex$delegate;
    final UnitStudyViewModel $vm;

    public UnitStudyScreenKt$LearnWordsContent$lambda$58$lambda$57$lambda$56$$inlined$itemsIndexed$default$3(List<Object> items, UnitStudyViewModel unitStudyViewModel, State<Integer> state, State<Integer> state2, State<? extends Set<Integer>> state3, State<? extends Set<Integer>> state4) {
        super(4);
        this.$items = items;
        this.$vm = unitStudyViewModel;
        this.$learnCurrent$delegate = state;
        this.$coverIndex$delegate = state2;
        this.$revealedEn$delegate = state3;
        this.$revealedCn$delegate = state4;
    }

    @Override
    public Unit invoke(LazyItemScope lazyItemScope, Integer index, Composer composer, Integer num) {
        invoke(lazyItemScope, index.intValue(), composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope lazyItemScope, int index, Composer composer, int changed) {
        int dirty;
        ComposerKt.sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma");
        // The scope's flag sits in bits 1–2. If the caller left them unset, the composer is asked,
        // giving 4 for changed and 2 for unchanged.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(lazyItemScope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // The index flag sits in bits 4–5, with 32 for changed and 16 for unchanged. For example,
        // changed 0 with both unchanged gives dirty 2 | 16 = 18.
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when dirty & 147 equals 146 and the composer is skipping. With
        // dirty 18, 18 & 147 is 18, so the body still runs.
        if ((dirty & 147) != 146 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)");
            }
            // Items must hold UnitWord values, or the cast fails.
            UnitWord wordRow = (UnitWord) this.$items.get(index);
            // Each startReplaceGroup here is matched by an endReplaceGroup below, which keeps the
            // composer's groups balanced.
            composer.startReplaceGroup(-1708548774);
            boolean isCurrent = UnitStudyScreenKt.LearnWordsContent$lambda$47(this.$learnCurrent$delegate) == index;
            // English is covered only in cover mode 1, and only while the index is absent from the
            // revealed-English set. For example, mode 1 with revealed {3} covers every row but row
            // 3.
            boolean coverEn = UnitStudyScreenKt.LearnWordsContent$lambda$46(this.$coverIndex$delegate) == 1 && !UnitStudyScreenKt.LearnWordsContent$lambda$48(this.$revealedEn$delegate).contains(Integer.valueOf(index));
            // Mode 2 does the same for Chinese, and any other mode covers neither.
            boolean coverCn = UnitStudyScreenKt.LearnWordsContent$lambda$46(this.$coverIndex$delegate) == 2 && !UnitStudyScreenKt.LearnWordsContent$lambda$49(this.$revealedCn$delegate).contains(Integer.valueOf(index));
            composer.startReplaceGroup(1746009378);
            // A new callback is built when the view model instance changes, when the index is
            // flagged as changed, or when nothing is stored yet. Otherwise the remembered one is
            // reused, so WordRow gets the same instance across recompositions.
            boolean invalid = composer.changedInstance(this.$vm) | (((dirty & 112) ^ 48) > 32 && composer.changed(index)) | ((dirty & 48) == 32);
            Object onClick = composer.rememberedValue();
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        invoke2();
                        return Unit.INSTANCE;
                    }

                    public final void invoke2() {
                        $vm.selectWord(index);
                    }
                };
                composer.updateRememberedValue(onClick);
            }
            composer.endReplaceGroup();
            // Passing 0 as the change mask leaves WordRow to compare its own arguments.
            UnitStudyScreenKt.WordRow(wordRow, isCurrent, coverEn, coverCn, (Function0) onClick, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        // Skipping keeps the row's previous output in place.
        composer.skipToGroupEnd();
    }
}
