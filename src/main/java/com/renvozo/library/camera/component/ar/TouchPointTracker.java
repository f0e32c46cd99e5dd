/*
 * Maps raw multi-touch pointer ids onto ten fixed slots and reports down, move and up events to an
 * ARPointerListener, using the slot index as the id. setBounds must run before updatePointer,
 * because only its width and height set the accepted area, 0 to width and 0 to height inclusive.
 * The rect's offset is not applied. A slot becomes active when a down is reported and is freed by
 * any up report.
 */
package com.renvozo.library.camera.component.ar;

import android.graphics.Rect;

public class TouchPointTracker {
    private ARPointerListener listener;
    private int width, height;
    private Rect bounds;
    /**
     * The slot count is fixed at ten, so an eleventh simultaneous pointer inside the bounds gets
     * no slot and is ignored.
     */
    private TouchSlot[] slots = new TouchSlot[10];

    private class TouchSlot{
        int index;  //!< slot index, 0-9
        int pointerId;  //!< multi touch pointer id
        int x;
        int y;
        boolean active;
    }

    public TouchPointTracker(){
        for(int i = 0;i < 10;i++){
            slots[i] = new TouchSlot();
        }
    }

    private void notifyPointerDown(int x, int y, int pointerId){
        if(listener != null){
            listener.onPointerDown(x, y, pointerId);
        }
    }

    private boolean isInBounds(int x, int y){
        if(x < 0){
            return false;
        }
        if(y < 0){
            return false;
        }
        if(x > width){
            return false;
        }
        if(y > height){
            return false;
        }

        return true;
    }

    private int clampX(int x){
        if(x < 0){
            return 0;
        }else if(x > width){
            return width;
        }
        return x;
    }

    private int clampY(int y){
        if(y < 0){
            return 0;
        }else if(y > height){
            return height;
        }
        return y;
    }

    private void notifyPointerUp(int x, int y, int pointerId){
        if(listener != null){
            listener.onPointerUp(x, y, pointerId);
        }
    }

    private void notifyPointerMove(int x, int y, int pointerId){
        if(listener != null){
            listener.onPointerMove(x, y, pointerId);
        }
    }

    public void setListener(ARPointerListener listener) {
        this.listener = listener;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
        width = bounds.width();
        height = bounds.height();
    }

    /**
     * For a tracked pointer, isDown true ends it with an up event and false moves it. An untracked
     * pointer gets a down, followed by an immediate up in the same call when isDown is true.
     */
    public void updatePointer(boolean isDown, int x, int y, int pointerId){
        boolean isInside = isInBounds(x, y);
        // The first pass looks for the active slot that already holds this pointer id; i ends at
        // 10 when none does.
        int i = 0;
        for(i = 0; i < 10;i++){
            TouchSlot slot = slots[i];
            if(slot.active && (slot.pointerId == pointerId)){
                break;
            }
        }
        if(i == 10){
            //new pointer
            if(isInside){
                for(i = 0;i < 10;i++){
                    if(!slots[i].active){
                        break;
                    }
                }
                if(i != 10){
                    TouchSlot slot = slots[i];
                    slot.active = true;
                    slot.x = x;
                    slot.y = y;
                    slot.index = i;
                    slot.pointerId = pointerId;
                    // The listener receives slot index i as the id, so with slots 0 and 1 taken, a
                    // new pointer 7 is reported as id 2.
                    notifyPointerDown(x, y, i);
                    if(isDown){
                        slots[i].active = false;
                        notifyPointerUp(x, y, i);
                    }
                }
            }
        }else{
            //pointer moved
            if(isInside){
                if(isDown){
                    slots[i].active = false;
                    notifyPointerUp(x, y, i);
                }else{
                    TouchSlot slot = slots[i];
                    slot.x = x;
                    slot.y = y;
                    notifyPointerMove(x, y, i);
                }
            }else{
                //pointer move outside
                slots[i].active = false;
                notifyPointerUp(clampX(x), clampY(y), i);
            }
        }
    }
}
