/*
 * Wraps a cursor so callers can reach and replace the cursor window of the windowed cursor buried
 * under its wrapper layers. The constructor digs down to that windowed cursor once. Window
 * operations, row moves and getWrappedCursor then talk to it directly, while every other Cursor
 * call goes through the normal wrapper chain.
 */
package app.cursor;

import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import androidx.annotation.Nullable;

public class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor  {
    private AbstractWindowedCursor windowedCursor;

    public WindowedCursorWrapper(Cursor cursor) {
        super(cursor);

        // Unwrap at most 10 levels of wrappers to reach the windowed cursor
        int i = 0;
        Cursor cursor2 = cursor;
        // Stops after 10 unwrapping steps, so a deeper chain ends on a wrapper and is rejected
        // below.
        while (i < 10 && (cursor2 instanceof CursorWrapper)) {
            cursor2 = ((CursorWrapper)cursor2).getWrappedCursor();
            i++;
        }
        if (cursor2 instanceof AbstractWindowedCursor)
            windowedCursor = (AbstractWindowedCursor)cursor2;
        else {
            throw new IllegalArgumentException("Unknown type: " + cursor2.getClass().getName());
        }
    }

    public void updateWindow(@Nullable CursorWindow cursorWindow) {
        windowedCursor.setWindow(cursorWindow);
    }

    @Override
    public void fillWindow(int pos, CursorWindow window) {
        windowedCursor.fillWindow(pos,window);
    }
    @Override
    public CursorWindow getWindow() {
        return windowedCursor.getWindow();
    }
    @Override
    public Cursor getWrappedCursor() {
        // Returns the innermost windowed cursor, skipping every intermediate wrapper given to the
        // constructor.
        return windowedCursor;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return windowedCursor.onMove(oldPosition,newPosition);
    }
}
