// Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (not served): a PopupWindow
// with the text in a coloured box and an arrow pointing at the anchor view, above or below it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final PopupWindow popup;
    private final LinearLayout content;
    private final View anchor;
    private final boolean above;

    private SimpleTooltip(Builder builder) {
        Context context = builder.context;
        float dp = context.getResources().getDisplayMetrics().density;
        anchor = builder.anchorView;
        // In this stub any gravity except Gravity.TOP puts the tooltip below the anchor. The
        // library also places it at the start, end or centre of the anchor for those gravities.
        above = builder.gravity == Gravity.TOP;
        TextView text = new TextView(context);
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(builder.backgroundColor);
        text.setPadding((int) (8 * dp), (int) (6 * dp), (int) (8 * dp), (int) (6 * dp));
        final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(builder.arrowColor);
        View arrow = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Path path = new Path();
                float tip = above ? getHeight() : 0, base = above ? 0 : getHeight();
                path.moveTo(0, base);
                path.lineTo(getWidth(), base);
                path.lineTo(getWidth() / 2f, tip);
                path.close();
                canvas.drawPath(path, arrowPaint);
            }
        };
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams arrowSize = new LinearLayout.LayoutParams((int) (16 * dp), (int) (8 * dp));
        if (above) {
            content.addView(text);
            content.addView(arrow, arrowSize);
        } else {
            content.addView(arrow, arrowSize);
            content.addView(text);
        }
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets the popup see touches outside it; the overlay around it stays transparent.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        // Here animated only picks the toast window animation for showing and hiding. The library
        // instead keeps the shown tooltip gently floating with its own repeating animation.
        popup.setAnimationStyle(builder.animated ? android.R.style.Animation_Toast : 0);
        final OnDismissListener listener = builder.onDismissListener;
        if (listener != null) popup.setOnDismissListener(() -> listener.onDismiss(this));
    }

    /** Shows the tooltip centred on the anchor, above it for Gravity.TOP and below it otherwise. */
    public void show() {
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = above ? location[1] - content.getMeasuredHeight() : location[1] + anchor.getHeight();
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = Color.DKGRAY, textColor = Color.WHITE, arrowColor = Color.DKGRAY;
        private boolean dismissOnOutsideTouch = true, animated;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder arrowColor(int color) {
            arrowColor = color;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** This tooltip draws no overlay of its own, so the area around it is always transparent. */
        public Builder transparentOverlay(boolean transparent) {
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * No anchor view is checked for here, so a missing one only fails later in show(). The
         * library's build() throws IllegalArgumentException when no anchor view was set.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
