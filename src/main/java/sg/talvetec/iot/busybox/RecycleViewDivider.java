/*
 * Item decoration that reserves a strip of mHeight pixels after each list item and paints it with
 * one solid colour. getItemOffsets makes the room and onDraw fills that same room, so both must
 * use the same orientation test.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of the given height (pixels) and colour between list items: below each item for
 * HORIZONTAL (0, a horizontal line), right of each item otherwise.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final int mHeight;
    /**
     * Anti-aliased fill paint; its colour is set once in the constructor.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecycleViewDivider(Context context, int orientation, int height, int colour) {
        mOrientation = orientation;
        mHeight = height;
        mPaint.setColor(colour);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            // Only the bottom is offset, so each item, the last one included, is followed by a
            // horizontal gap of mHeight pixels.
            outRect.set(0, 0, 0, mHeight);
        } else {
            // Any orientation other than HORIZONTAL puts the gap on the item's right.
            outRect.set(0, 0, mHeight, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only attached children are visited, so lines are drawn just for items that are laid out
        // on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                // With height 2 and a child whose bottom is 100, the rectangle covers y 100 to
                // 102, across the parent's width minus its left and right padding.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + mHeight, mPaint);
            } else {
                // The vertical line starts at the child's right edge and spans the parent's height
                // inside its top and bottom padding.
                c.drawRect(child.getRight(), parent.getPaddingTop(),
                        child.getRight() + mHeight, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
