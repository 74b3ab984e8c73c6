// Stand-in for q.rorbin.badgeview.QBadgeView (not served): a red round badge with a number, drawn
// over its target view at a gravity and offset; 0 hides it.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private int gravity = Gravity.END | Gravity.TOP;
    private int offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        fill.setColor(0xFFE84E40);
        text.setColor(Color.WHITE);
        text.setTextSize(11 * density);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Puts the target and this badge together in a frame where the target stood. */
    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(frame, index, params);
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? density : 1;
        this.offsetX = (int) (offsetX * scale);
        this.offsetY = (int) (offsetY * scale);
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) return;
        // A negative number is drawn here as its digits with a minus sign. QBadgeView instead
        // shows a small dot without text for any number below zero.
        String label = number > 99 ? "99+" : String.valueOf(number);
        int height = (int) (text.getTextSize() + 6 * density);
        int width = Math.max(height, (int) (text.measureText(label) + 8 * density));
        Rect badge = new Rect();
        Gravity.apply(gravity, width, height, new Rect(0, 0, getWidth(), getHeight()), offsetX, offsetY, badge, getLayoutDirection());
        canvas.drawRoundRect(new RectF(badge), height / 2f, height / 2f, fill);
        canvas.drawText(label, badge.exactCenterX(), badge.exactCenterY() - (text.ascent() + text.descent()) / 2, text);
    }
}
