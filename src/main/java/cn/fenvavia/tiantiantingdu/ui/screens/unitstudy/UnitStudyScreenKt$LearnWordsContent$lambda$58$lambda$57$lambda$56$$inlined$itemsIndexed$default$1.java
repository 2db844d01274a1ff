/*
 * Supplies the key for each word row in the learn-words list. Given a row index, it takes the word
 * at that position and passes both to the caller's key function, returning whatever that function
 * gives.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class UnitStudyScreenKt$LearnWordsContent$lambda$58$lambda$57$lambda$56$$inlined$itemsIndexed$default$1 extends Lambda<Object> implements Function1<Integer, Object> {
    final Function2<? super Integer, Object, Object> $key;
    final List<Object> $items;

    public UnitStudyScreenKt$LearnWordsContent$lambda$58$lambda$57$lambda$56$$inlined$itemsIndexed$default$1(Function2<? super Integer, Object, Object> key, List<Object> items) {
        super(1);
        this.$key = key;
        this.$items = items;
    }

    @Override
    public Object invoke(Integer num) {
        return invoke(num.intValue());
    }

    public final Object invoke(int intValue) {
        // The index must lie within items, since List.get throws for an index outside the list.
        return this.$key.invoke(Integer.valueOf(intValue), this.$items.get(intValue));
    }
}
