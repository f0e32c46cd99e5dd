package androidx.appcompat.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * Sets the position a view holder reports (a looping pager binds the wrapped adapter's position
 * but the holder keeps the pager's). The field is RecyclerView's own, reached by reflection from
 * this package.
 */
public class ViewHolderDelegate {

    public static void setPosition(RecyclerView.ViewHolder holder, int position) {
        try {
            Field field = RecyclerView.ViewHolder.class.getDeclaredField("mPosition");
            field.setAccessible(true);
            field.setInt(holder, position);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
