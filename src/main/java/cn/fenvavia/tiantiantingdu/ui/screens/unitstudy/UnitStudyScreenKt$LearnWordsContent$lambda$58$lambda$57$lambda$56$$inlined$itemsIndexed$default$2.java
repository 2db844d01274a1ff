/*
 * Reports the content type for each word row. It reads the element at the given index and always
 * returns null, so every row has the same null content type.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UnitStudyScreenKt$LearnWordsContent$lambda$58$lambda$57$lambda$56$$inlined$itemsIndexed$default$2 extends Lambda<Object> implements Function1<Integer, Object> {
    final List<Object> $items;

    public UnitStudyScreenKt$LearnWordsContent$lambda$58$lambda$57$lambda$56$$inlined$itemsIndexed$default$2(List<Object> items) {
        super(1);
        this.$items = items;
    }

    @Override
    public Object invoke(Integer num) {
        return invoke(num.intValue());
    }

    public final Object invoke(int index) {
        // The read still throws for an index outside the list.
        this.$items.get(index);
        return null;
    }
}
