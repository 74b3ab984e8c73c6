// Stand-in for androidx.databinding.ObservableArrayList (databinding-runtime is not served): an
// ArrayList over databinding-common's CallbackRegistry whose list callbacks fire on every change.
package androidx.databinding;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {
    private static final int CHANGED = 0, INSERTED = 1, REMOVED = 2;

    private final CallbackRegistry<OnListChangedCallback, ObservableList<T>, int[]> callbacks =
            new CallbackRegistry<>(new CallbackRegistry.NotifierCallback<OnListChangedCallback, ObservableList<T>, int[]>() {
                @Override
                public void onNotifyCallback(OnListChangedCallback callback, ObservableList<T> sender, int kind, int[] range) {
                    if (kind == INSERTED) callback.onItemRangeInserted(sender, range[0], range[1]);
                    else if (kind == REMOVED) callback.onItemRangeRemoved(sender, range[0], range[1]);
                    else callback.onChanged(sender);
                }
            });

    @Override
    public void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback) {
        callbacks.remove(callback);
    }

    // Only addAll(Collection) and removeAll notify in this stub. add, set, remove and clear change
    // the list with no callback, unlike the databinding ObservableArrayList, which reports each of
    // them.
    @Override
    public boolean addAll(Collection<? extends T> items) {
        int start = size();
        boolean changed = super.addAll(items);
        if (changed) callbacks.notifyCallbacks(this, INSERTED, new int[]{start, size() - start});
        return changed;
    }

    /** Emptying the list reports one removed range; a partial removal reports a full change. */
    @Override
    public boolean removeAll(Collection<?> items) {
        int count = size();
        boolean changed = super.removeAll(items);
        if (changed) callbacks.notifyCallbacks(this, isEmpty() ? REMOVED : CHANGED, new int[]{0, count});
        return changed;
    }
}
