/*
 * Lays the children out as one horizontal row, without applying RelativeLayout rules. onMeasure
 * gives each child the same exact width, the larger of 160dp and an equal share of the screen
 * width after a 16dp inset and all horizontal margins, and sizes itself from their widths, left
 * margins and tallest height. onLayout then places visible children from the last index to the
 * first, left to right, each shifted by its left margin and stretched to the measured height.
 */
package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ResizableRelativeLayout2 extends RelativeLayout {
    public ResizableRelativeLayout2(Context context){
        super(context);
    }

    public ResizableRelativeLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableRelativeLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        try{
            int maxWidth = 0;
            int maxHeight = 0;
            int childState = 0;
            int allfieldswidth = 0;

            int usewidth = 0;
            int fieldswidth = 0;

            int childcount = this.getChildCount();

            WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            for(int i = 0; i < childcount; i++){
                RelativeLayout.LayoutParams params = (LayoutParams) this.getChildAt(i).getLayoutParams();
                // Sums margins of every child, gone ones included.
                fieldswidth = params.leftMargin + params.rightMargin;
                allfieldswidth += fieldswidth;
            }
            // Share the screen width, less a 16dp inset and all horizontal margins, among the children
            int metricswidth = (metrics.widthPixels
                    - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics) - allfieldswidth) / childcount;

            // Every child is measured, gone ones too, with the parent's height spec passed through
            // unchanged.
            for(int i = 0; i < childcount; i++){
                View childview = this.getChildAt(i);

                childview.measure(
                        MeasureSpec.makeMeasureSpec(Math.max((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, metrics), metricswidth), MeasureSpec.EXACTLY),
                        heightMeasureSpec);

                RelativeLayout.LayoutParams params = (LayoutParams) childview.getLayoutParams();

                if(childview.getVisibility() != GONE){
                    usewidth = childview.getMeasuredWidth();
                    // Right margins are not counted, matching onLayout, which advances by width
                    // plus left margin.
                    maxWidth += usewidth + params.leftMargin;
                }
            }


            for(int i = 0; i < childcount; i++){
                View childview = this.getChildAt(i);
                if(childview.getVisibility() != GONE){
                    maxHeight = Math.max(maxHeight, childview.getMeasuredHeight());
                }
            }

            for (int i = 0; i < childcount; i++) {
                View childview = this.getChildAt(i);
                if(childview.getVisibility() != GONE){
                    childState |= ViewCompat.getMeasuredState(childview);
                }
            }

            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

            // Child state bits are shifted into the height position before resolving the height.
            this.setMeasuredDimension(ViewCompat.resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                    ViewCompat.resolveSizeAndState(maxHeight, heightMeasureSpec,
                            childState << ViewCompat.MEASURED_HEIGHT_STATE_SHIFT));
        }
        catch (Exception e){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int curXPos = 0;
        int childcount = this.getChildCount();

        // Walks backwards, so the last child is leftmost.
        for(int i = childcount - 1; i >= 0; i--) {
            View childview = this.getChildAt(i);
            int viewWidth = childview.getMeasuredWidth();
            RelativeLayout.LayoutParams params = (LayoutParams)childview.getLayoutParams();

            if(childview.getVisibility() != GONE){
                // Top is 0 and bottom is the measured height: padding and vertical margins are not
                // applied.
                childview.layout(curXPos + params.leftMargin, 0, curXPos + viewWidth + params.leftMargin, this.getMeasuredHeight());
                curXPos += viewWidth + params.leftMargin;
            }
        }
    }
}
