package kotlin.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class CollectionsKt extends CollectionsKt__MutableCollectionsKt {
    
    /**
     * Size 0 returns the shared EmptyList instance and size 1 returns an immutable singleton list,
     * so callers must not modify the result for those sizes. Larger inputs get a new ArrayList
     * copy.
     */
    public static List toList(final Collection collection) {
        final int size = collection.size();
        switch (size) {
            case 0: {
                return EmptyList.INSTANCE;
            }
            case 1: {
                Object element;
                // A List reads index 0 directly; other collections take the first element from an
                // iterator.
                if (collection instanceof List) {
                    element = ((List)collection).get(0);
                }
                else {
                    element = collection.iterator().next();
                }
                final List singletonList = Collections.singletonList(element);
                singletonList.getClass();
                return singletonList;
            }
            default: {
                return new ArrayList<>(collection);
            }
        }
    }
}
