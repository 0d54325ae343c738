/*
 * Measures a RelativeLayout by rebuilding the framework's own measure pass, reaching
 * RelativeLayout's private fields and methods through the reflection helpers at the end. onMeasure
 * first positions and measures children along the horizontal axis in dependency order. It then
 * measures them fully along the vertical axis while gathering their edges, resolves wrap-content
 * sizes, places parent-aligned or centered children again and applies gravity. The stock pass
 * differs from this one in computeChildMeasureSpec: during the horizontal pass, children get fixed
 * widths, either split from the space measured for the child with id 1 or 280 px each, while the
 * child whose id equals the child count takes all the room left to it.
 */
package pl.meldetro.contrib.k9.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melletix.k9.MLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Child ids act as positions here: id 1 supplies the width to split, and the id equal to the child
 * count marks the child that takes the remaining room.
 */
public class ResizableRelativeLayout extends RelativeLayout {

    /**
     * Per instance, so each layout keeps its own value. It stays -1 until a child with id
     * 1 is measured, and -1 divided by any child count is 0, which selects the fixed 280 px
     * branch.
     */
    private int firstChildWidth = -1;
    /**
     * True only while measureChildWidth computes a width spec, where it switches
     * computeChildMeasureSpec to the split-width rules; every other call, the height spec
     * included, gets the standard rules.
     */
    private boolean inHorizontalMeasure = false;
    private int unusedCount = 0;


    /**
     * Used by XML inflation; there is no Context-only constructor, so code that creates this view
     * must use the two- or three-argument form.
     */
    public ResizableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the children or their rules changed, the private sort rebuilds the
        // dependency-ordered arrays read below, and the flag is cleared first so the sort runs
        // once per change; without it both passes would walk stale arrays.
        if ((Boolean) getSuperFieldValue("mDirtyHierarchy")) {
            setSuperFieldValue("mDirtyHierarchy", false);
            invokeSuperMethod("sortChildren", null);
        }
        int width = 0;
        int height = 0;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // -1 marks an unbounded axis: for a child with an unset end edge, computeChildMeasureSpec
        // then gets a negative end and negative available space, which the standard branches treat
        // as room to grow.
        int layoutWidth = widthMode == MeasureSpec.UNSPECIFIED ? -1 : widthSize;
        int layoutHeight = heightMode == MeasureSpec.UNSPECIFIED ? -1 : heightSize;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        }

        // Cleared so it reflects only this pass; the private rule methods invoked below may set it
        // again, and it is read after the vertical pass to decide whether baseline alignment runs.
        setSuperFieldValue("mHasBaselineAlignedChild", false);

        final int gravity = (Integer) getSuperFieldValue("mGravity") & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        // Anything but plain LEFT or no horizontal bits counts as horizontal gravity, so
        // CENTER_HORIZONTAL or RIGHT turns on the final shift of children; the vertical check
        // works the same way with TOP.
        boolean horizontalGravity = gravity != Gravity.LEFT && gravity != 0;
        final int vgravity = (Integer) getSuperFieldValue("mGravity") & Gravity.VERTICAL_GRAVITY_MASK;
        boolean verticalGravity = vgravity != Gravity.TOP && vgravity != 0;

        // Start at the opposite extremes so the first visible child's edges replace them; they end
        // as the box around all children, whose size is passed to Gravity.apply.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        boolean offsetHorizontalAxis = false;
        boolean offsetVerticalAxis = false;

        // The child named by the ignore-gravity id keeps its place when gravity shifts the others;
        // it is looked up only when some gravity is in effect.
        View ignore = null;
        if (horizontalGravity || verticalGravity) {
            if ((Integer) getSuperFieldValue("mIgnoreGravity") != View.NO_ID) {
                ignore = findViewById((Integer) getSuperFieldValue("mIgnoreGravity"));
            }
        }

        // AT_MOST and UNSPECIFIED both count as wrap content, so the size is built from the
        // children's edges and resolved against the spec afterwards.
        final boolean isWrapContentWidth = widthMode != MeasureSpec.EXACTLY;
        final boolean isWrapContentHeight = heightMode != MeasureSpec.EXACTLY;

        // Dependency order puts each anchor before the children placed relative to it, so its
        // edges are known when the dependents' rules are applied.
        View[] views = (View[]) getSuperFieldValue("mSortedHorizontalChildren");

        for (View child : views) {
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // The private method's parameter list is chosen by API level: from JELLY_BEAN_MR2
                // on it also takes the rules array; if the lookup fails, the call is logged and
                // returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int[] rules = params.getRules();
                    invokeSuperMethod("applyHorizontalSizeRules", new Class[]{LayoutParams.class, int.class, int[].class},
                            params, layoutWidth, rules);
                } else {
                    invokeSuperMethod("applyHorizontalSizeRules", new Class[]{LayoutParams.class, int.class},
                            params, layoutWidth);
                }

                // Unlike the stock pass, the width here comes from the split-width rules, and the
                // height spec is derived from myHeight rather than from the child's height rules.
                measureChildWidth(child, params, layoutWidth, layoutHeight);


                // A true result flags a child that is placed again once the wrap-content width is
                // resolved, as done for centered and parent-right children after the width is
                // known.
                if ((Boolean) invokeSuperMethod("positionChildHorizontal", new Class[]{View.class,
                        LayoutParams.class, int.class, boolean.class}, child, params, layoutWidth, isWrapContentWidth)) {
                    offsetHorizontalAxis = true;
                }
            }
        }

        // The same children, now in vertical dependency order; count from this array is reused by
        // the later loops, which index children with getChildAt.
        views = (View[]) getSuperFieldValue("mSortedVerticalChildren");
        final int count = views.length;
        for (int i = 0; i < count; i++) {
            final View child = views[i];
            if (child.getVisibility() != GONE) {
                final LayoutParams params = (LayoutParams) child.getLayoutParams();

                invokeSuperMethod("applyVerticalSizeRules", new Class[]{LayoutParams.class, int.class},
                        params, layoutHeight);

                // When mLeft and mRight are both set by the horizontal pass, the width takes the
                // both-edges branch and the child keeps exactly mRight - mLeft, carrying over the
                // split width measured earlier.
                measureChild(child, params, layoutWidth, layoutHeight);
                if ((Boolean) invokeSuperMethod("positionChildVertical", new Class[]{View.class, LayoutParams.class, int.class,
                        boolean.class}, child, params, layoutHeight, isWrapContentHeight)) {
                    offsetVerticalAxis = true;
                }

                // The widest right edge wins; for example, children ending at 300 and 450 give 450
                // before right padding is added.
                if (isWrapContentWidth) {
                    width = Math.max(
                            width, (Integer) getFieldValue(params, "mRight"));
                }

                if (isWrapContentHeight) {
                    height = Math.max(
                            height, (Integer) getFieldValue(params, "mBottom"));
                }

                // Margins extend the content box. The ignored child still counts toward left and
                // top when vertical gravity is set, and toward right and bottom when horizontal
                // gravity is set.
                if (child != ignore || verticalGravity) {
                    left = Math.min(left, (Integer) getFieldValue(params, "mLeft") - params.leftMargin);
                    top = Math.min(top, (Integer) getFieldValue(params, "mTop") - params.topMargin);
                }

                if (child != ignore || horizontalGravity) {
                    right = Math.max(right, (Integer) getFieldValue(params, "mRight") + params.rightMargin);
                    bottom = Math.max(bottom, (Integer) getFieldValue(params, "mBottom") + params.bottomMargin);
                }
            }
        }

        // Runs only when a child uses baseline alignment: each child is aligned and its edges fold
        // into the content box again, walking children by index up to the vertical array's count.
        if ((Boolean) getSuperFieldValue("mHasBaselineAlignedChild")) {
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    LayoutParams params = (LayoutParams) child.getLayoutParams();
                    invokeSuperMethod("alignBaseline", new Class[]{View.class, LayoutParams.class}, child, params);

                    if (child != ignore || verticalGravity) {
                        left = Math.min(left, (Integer) getFieldValue(params, "mLeft") - params.leftMargin);
                        top = Math.min(top, (Integer) getFieldValue(params, "mTop") - params.topMargin);
                    }

                    if (child != ignore || horizontalGravity) {
                        right = Math.max(right, (Integer) getFieldValue(params, "mRight") + params.rightMargin);
                        bottom = Math.max(bottom, (Integer) getFieldValue(params, "mBottom") + params.bottomMargin);
                    }
                }
            }
        }

        if (isWrapContentWidth) {
            // Width already has left padding in it since it was calculated by looking at
            // the right of each child view
            width += getPaddingRight();

            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // An explicit width in this view's own layout params acts as a lower bound;
            // MATCH_PARENT and WRAP_CONTENT are negative and skipped.
            if (layoutParams.width >= 0) {
                width = Math.max(width, layoutParams.width);
            }

            width = Math.max(width, getSuggestedMinimumWidth());
            // resolveSize caps the result at an AT_MOST limit, so content 500 with AT_MOST 400
            // gives 400; under UNSPECIFIED the content size stands.
            width = resolveSize(width, widthMeasureSpec);

            // With the width now known, children flagged during the horizontal pass are centered
            // or pushed against the right padding.
            if (offsetHorizontalAxis) {
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                        final ResizableRelativeLayout.LayoutParams params =
                                (ResizableRelativeLayout.LayoutParams) child.getLayoutParams();
                        final int[] rules = params.getRules();

                        if (rules[CENTER_IN_PARENT] != 0 || rules[CENTER_HORIZONTAL] != 0) {
                            invokeSuperMethod("centerHorizontal", new Class[]{View.class, LayoutParams.class, int.class},
                                    child, params, width);
                        } else if (rules[ALIGN_PARENT_RIGHT] != 0) {
                            final int childWidth = child.getMeasuredWidth();
                            // Example: width 600, right padding 16 and a child 200 wide give mLeft
                            // 384 and mRight 584.
                            setFieldValue(params, "mLeft", width - getPaddingRight() - childWidth);
                            setFieldValue(params, "mRight", (Integer) getFieldValue(params, "mLeft") + childWidth);
                        }
                    }
                }
            }
        }

        if (isWrapContentHeight) {
            // Height already has top padding in it since it was calculated by looking at
            // the bottom of each child view
            height += getPaddingBottom();

            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams.height >= 0) {
                height = Math.max(height, layoutParams.height);
            }

            height = Math.max(height, getSuggestedMinimumHeight());
            height = resolveSize(height, heightMeasureSpec);

            // Same second placement for the vertical axis, against the resolved height.
            if (offsetVerticalAxis) {
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                        final LayoutParams params = (LayoutParams) child.getLayoutParams();
                        final int[] rules = params.getRules();

                        if (rules[CENTER_IN_PARENT] != 0 || rules[CENTER_VERTICAL] != 0) {
                            invokeSuperMethod("centerVertical", new Class[]{View.class, LayoutParams.class, int.class},
                                    child, params, height);
                        } else if (rules[ALIGN_PARENT_BOTTOM] != 0) {
                            final int childHeight = child.getMeasuredHeight();
                            // Example: height 400, bottom padding 10 and a child 50 tall give mTop
                            // 340 and mBottom 390.
                            setFieldValue(params, "mTop", height - getPaddingBottom() - childHeight);
                            setFieldValue(params, "mBottom", (Integer) getFieldValue(params, "mTop") + childHeight);
                        }
                    }
                }
            }
        }

        if (horizontalGravity || verticalGravity) {
            // Reuses the framework's rect fields; selfBounds is the area inside padding that the
            // content is placed into.
            final Rect selfBounds = (Rect) getSuperFieldValue("mSelfBounds");
            selfBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
                    height - getPaddingBottom());

            final Rect contentBounds = (Rect) getSuperFieldValue("mContentBounds");
            final int layoutDirection = resolveDirection();
            // Gravity.apply positions a box of the content's size inside selfBounds; for example,
            // selfBounds 0 to 600 wide, content from 0 to 200 and centered horizontal gravity put
            // contentBounds.left at 200.
            Gravity.apply(
                    (Integer) getSuperFieldValue("mGravity"), right - left, bottom - top, selfBounds, contentBounds, layoutDirection);

            // Distance from where the content sits to where gravity puts it; zero on both axes
            // skips the shift loop.
            final int horizontalOffset = contentBounds.left - left;
            final int verticalOffset = contentBounds.top - top;
            if (horizontalOffset != 0 || verticalOffset != 0) {
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() != GONE && child != ignore) {
                        LayoutParams params = (LayoutParams) child.getLayoutParams();
                        // Each axis shifts only when its gravity is active, and the ignored child
                        // never moves.
                        if (horizontalGravity) {
                            setFieldValue(params, "mLeft", (Integer) getFieldValue(params, "mLeft") + horizontalOffset);
                            setFieldValue(params, "mRight", (Integer) getFieldValue(params, "mRight") + horizontalOffset);
                        }
                        if (verticalGravity) {
                            setFieldValue(params, "mTop", (Integer) getFieldValue(params, "mTop") + verticalOffset);
                            setFieldValue(params, "mBottom", (Integer) getFieldValue(params, "mBottom") + verticalOffset);
                        }
                    }
                }
            }
        }
        setMeasuredDimension(width, height);
    }


    /**
     * From JELLY_BEAN_MR1 on the public getter is used; older releases go through the private
     * method, with left-to-right as the default when the reflective call returns null.
     */
    private int resolveDirection() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? readLayoutDirection() : readLayoutDirectionLegacy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int readLayoutDirection() {
        return getLayoutDirection();
    }

    private int readLayoutDirectionLegacy() {
        Object result = invokeSuperMethod("getResolvedLayoutDirection", null);
        return (result != null) ? (Integer) result : LAYOUT_DIRECTION_LTR;
    }

    /**
     * Measures both axes with the standard rules, since inHorizontalMeasure is false here; only
     * the fraction-encoded sizes differ from plain RelativeLayout rules.
     */
    private void measureChild(final View child, final LayoutParams params,
                              int myWidth, int myHeight) {
        final int childWidthMeasureSpec = computeChildMeasureSpec(child, (Integer) getFieldValue(params, "mLeft"),
                (Integer) getFieldValue(params, "mRight"), params.width, params.leftMargin,
                params.rightMargin, getPaddingLeft(), getPaddingRight(), myWidth);

        final int childHeightMeasureSpec = computeChildMeasureSpec(child, (Integer) getFieldValue(params, "mTop"),
                (Integer) getFieldValue(params, "mBottom"), params.height, params.topMargin,
                params.bottomMargin, getPaddingTop(), getPaddingBottom(), myHeight);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    private void measureChildWidth(final View child, final LayoutParams params,
                                   int myWidth, int myHeight) {
        // The flag brackets just the width spec, so the height spec and later calls are not
        // affected.
        inHorizontalMeasure = true;
        final int childWidthMeasureSpec = computeChildMeasureSpec(child, (Integer) getFieldValue(params, "mLeft"),
                (Integer) getFieldValue(params, "mRight"), params.width, params.leftMargin,
                params.rightMargin, getPaddingLeft(), getPaddingRight(), myWidth);
        inHorizontalMeasure = false;
        final int childHeightMeasureSpec = params.width == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.AT_MOST);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

    }

    /**
     * Builds one axis spec from the child's start and end edges (negative when unset), its
     * requested size, margins, this view's padding and mySize. In the horizontal pass the
     * requested size is not consulted; child ids and the available space decide the width.
     */
    private int computeChildMeasureSpec(View child, int childStart, int childEnd,
                                        int childSize, int startMargin, int endMargin, int startPadding, int endPadding, int mySize) {
        // Mode 0 is UNSPECIFIED, so a case matching no branch yields UNSPECIFIED with size 0.
        int childSpecMode = 0;
        int childSpecSize = 0;
        // Figure out start and end bounds.
        int tempStart = childStart;
        int tempEnd = childEnd;
        // If the view did not express a layout constraint for an edge, use
        // view's margins and our padding
        if (tempStart < 0) {
            tempStart = startPadding + startMargin;
        }
        if (tempEnd < 0) {
            tempEnd = mySize - endPadding - endMargin;
        }

        // Figure out maximum size available to this view
        final int maxAvailable = tempEnd - tempStart;
        // Only the width measure of the child with id 1 in the first pass overwrites the shared value.
        if(inHorizontalMeasure && child.getId() == 1){ // remember the space available to the child with id 1
            // The value persists between passes: children measured before id 1 in this pass, and
            // all children of a layout without id 1, divide the value left from earlier.
            firstChildWidth = maxAvailable;
        }

        if (inHorizontalMeasure) {
            // The child count is at least one, as a child is being measured. Example: 4 children
            // and 1200 px for id 1 give 300 > 280, so every child except id 4 is exactly 300 wide;
            // 1123 px gives 280 by integer division, which falls through to the fixed branch.
            if(firstChildWidth / this.getChildCount() > 280  ) {
                childSpecMode = MeasureSpec.EXACTLY;
                if (child.getId() != this.getChildCount()) {
                    childSpecSize = firstChildWidth / this.getChildCount();
                } else {
                    // The child whose id equals the child count takes all the room its edges
                    // leave, which may differ from the share.
                    childSpecSize = maxAvailable;
                }
            }
            else if(maxAvailable >= 0) {
                childSpecMode = MeasureSpec.EXACTLY;
                if (child.getId() != this.getChildCount()) {
                    childSpecSize = 280;
                } else {
                    childSpecSize = maxAvailable;
                }
            }
        } else {
            if (childStart >= 0 && childEnd >= 0) {
                // Constraints fixed both edges, so child must be an exact size.
                childSpecMode = MeasureSpec.EXACTLY;
                childSpecSize = maxAvailable;
            } else {
                if (childSize < -2){ // sizes below WRAP_CONTENT encode a fraction of our size in 1/10000 units
                    childSpecMode = MeasureSpec.EXACTLY;
                    // Example: -5000 with mySize 800 gives 800 * 0.5 = 400, exactly. MATCH_PARENT
                    // (-1) and WRAP_CONTENT (-2) are excluded by the bound.
                    childSpecSize = (int) (mySize * ((childSize * -1.0f) / 10000.0f));
                }
                else if (childSize >= 0) {
                    // Child wanted an exact size. Give as much as possible.
                    childSpecMode = MeasureSpec.EXACTLY;
                    if (maxAvailable >= 0) {
                        // We have a maximum size in this dimension.
                        childSpecSize = Math.min(maxAvailable, childSize);
                    } else {
                        // We can grow in this dimension.
                        childSpecSize = childSize;
                    }
                } else if (childSize == LayoutParams.MATCH_PARENT) {
                    // Child wanted to be as big as possible. Give all available
                    // space.
                    childSpecMode = MeasureSpec.EXACTLY;
                    childSpecSize = maxAvailable;
                } else if (childSize == LayoutParams.WRAP_CONTENT) {
                    // Child wants to wrap content. Use AT_MOST to communicate
                    // available space.
                    if (maxAvailable >= 0) {
                        // We have a maximum size in this dimension.
                        childSpecMode = MeasureSpec.AT_MOST;
                        childSpecSize = maxAvailable;
                    } else {
                        // We can grow in this dimension. Child can be as big as
                        // it wants.
                        childSpecMode = MeasureSpec.UNSPECIFIED;
                        childSpecSize = 0;
                    }
                }
            }
        }

        return MeasureSpec.makeMeasureSpec(childSpecSize, childSpecMode);
    }

    /**
     * Looks the field up only on the object's own runtime class, not its superclasses; on any
     * failure it logs a warning and returns null, and primitive values come back boxed.
     */
    private Object getFieldValue(Object object, String name){
        Object value = null;
        try{
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            value = field.get(object);
        }
        catch(Exception e){
            MLog.warn("demo.widget.WeightedSizeRelativeLayout", "getPrivateValue failed for: " + name);
        }
        return value;
    }

    /**
     * Searches the direct superclass of the runtime class, which is RelativeLayout for an instance
     * of this class itself.
     */
    private Object getSuperFieldValue(String name){
        Object value = null;
        try{
            Field field = this.getClass().getSuperclass().getDeclaredField(name);
            field.setAccessible(true);
            value = field.get(this);
        }
        catch(Exception e){
            MLog.warn("demo.widget.WeightedSizeRelativeLayout", "getPrivateValue failed for: " + name);
        }
        return value;
    }

    /**
     * Field.set unboxes an Integer for an int field; on failure the write is dropped after a
     * warning.
     */
    private void setFieldValue(Object object, String name, Object value){
        try{
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        }
        catch(Exception e){
            MLog.warn("demo.widget.WeightedSizeRelativeLayout", "setPrivateValue failed for: " + name);
        }
    }

    /**
     * Same direct-superclass lookup as getSuperFieldValue, writing into this view.
     */
    private void setSuperFieldValue(String name, Object value){
        try{
            Field field = this.getClass().getSuperclass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        }
        catch(Exception e){
            MLog.warn("demo.widget.WeightedSizeRelativeLayout", "setPrivateValue failed for: " + name);
        }
    }

    /**
     * A null parameterTypes finds the no-argument method. Any failure, an exception thrown inside
     * the invoked method included, is logged and gives null; otherwise the result comes back
     * boxed.
     */
    private Object invokeSuperMethod(String name, Class<?>[] parameterTypes, Object... arguments){
        Object value = null;
        try{
            Method method= this.getClass().getSuperclass().getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            value = method.invoke(this, arguments);
        }
        catch (NoSuchMethodException e) {
            MLog.error(MLog.getTag(this), "NoSuchMethodException while invoking private method");
        }
        catch (Exception e) {
            MLog.error(MLog.getTag(this), "Exception while invoking private method");
        }
        return value;
    }
}
