/*
 * Draws one sentence row of the read-text list for a given index. After settling change flags for
 * the scope and the index, and skipping when allowed, it reads the sentence. It marks the sentence
 * as playing when its guid matches the shared playing guid, and works out cover flags from the
 * read cover index. It hands these, with a remembered callback that plays that index through the
 * view model, to SentenceRow.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UnitStudyScreenKt$ReadTextContent$lambda$94$lambda$93$lambda$92$$inlined$itemsIndexed$default$3 extends Lambda<Unit> implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    final List<Object> $items;
    final State<String> $currentPlayingGuid$delegate;
    final State<Integer> $readCoverIndex$delegate;
    final UnitStudyViewModel $vm;

    public UnitStudyScreenKt$ReadTextContent$lambda$94$lambda$93$lambda$92$$inlined$itemsIndexed$default$3(List<Object> items, UnitStudyViewModel unitStudyViewModel, State<String> state, State<Integer> state2) {
        super(4);
        this.$items = items;
        this.$vm = unitStudyViewModel;
        this.$currentPlayingGuid$delegate = state;
        this.$readCoverIndex$delegate = state2;
    }

    @Override
    public Unit invoke(LazyItemScope lazyItemScope, Integer index, Composer composer, Integer num) {
        invoke(lazyItemScope, index.intValue(), composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope lazyItemScope, int index, Composer composer, int changed) {
        int dirty;
        ComposerKt.sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma");
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(lazyItemScope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when dirty & 147 equals 146 and the composer is skipping.
        // Otherwise the row is redrawn.
        if ((dirty & 147) != 146 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)");
            }
            // Items must hold ReadSentence values, or the cast fails.
            ReadSentence sentence = (ReadSentence) this.$items.get(index);
            composer.startReplaceGroup(127852069);
            // A null guid is compared as an empty string, so it never matches a non-empty playing
            // guid.
            boolean isPlaying = Intrinsics.areEqual(UnitStudyScreenKt.ReadTextContent$lambda$82(this.$currentPlayingGuid$delegate), sentence.getGuid() == null ? "" : sentence.getGuid());
            // The cover index is taken modulo 3: 1 covers English, 2 covers Chinese and 0 covers
            // neither, so 4 % 3 = 1 covers English. A negative index gives a negative remainder in
            // Java, such as -1, and covers nothing.
            boolean coverEn = UnitStudyScreenKt.ReadTextContent$lambda$81(this.$readCoverIndex$delegate) % 3 == 1;
            boolean coverCn = UnitStudyScreenKt.ReadTextContent$lambda$81(this.$readCoverIndex$delegate) % 3 == 2;
            composer.startReplaceGroup(1943800000);
            // The callback is rebuilt only when the view model instance or the index is flagged as
            // changed, or when nothing is stored yet. This lets SentenceRow keep one instance
            // across recompositions.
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
                        // Plays the sentence at this row's index, passing true as the second
                        // argument.
                        $vm.playReadSentence(index, true);
                    }
                };
                composer.updateRememberedValue(onClick);
            }
            composer.endReplaceGroup();
            UnitStudyScreenKt.SentenceRow(sentence, isPlaying, coverEn, coverCn, (Function0) onClick, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        // Skipping leaves the row's previous output in place.
        composer.skipToGroupEnd();
    }
}
