package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import java.util.ArrayList;

/**
 * Round answer wheel of the drills. The subclass fills it in createButtons: the first
 * mainButtonCount buttons go round the outer ring, the secondary ones that follow round an inner
 * ring (relativeSize of the outer radius), and createNaturalButton may give a button for the
 * centre. Every button carries its answer id; a press goes to the listener: as the raw id to a
 * WheelButtonListener, otherwise to onButtonClicked, which the subclass decodes for its own
 * listener type.
 */
public abstract class BaseWheelView extends ViewGroup implements View.OnClickListener {
    public WheelCallback listener;
    // Main buttons first, then the secondary buttons
    public final ArrayList<View> buttons = new ArrayList<>();
    public int mainButtonCount;
    public int secondaryButtonCount;
    public View naturalButton;

    public boolean withSecondaryButtons;
    public float relativeSize = 0.5f;
    public int buttonBackground;
    public int strokeColor;
    public int strokeSize;
    public int buttonSize;
    // Layouts inflated for icon buttons on the ring and in the centre (0: a plain ImageView)
    public int imageButtonLayout;
    public int centerImageButtonLayout;
    public int imageButtonTint;
    public boolean animationEnded;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseWheelView(Context context) {
        super(context);
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    /** Adds the buttons (addWheelButton, addSecondaryButton, addIconButton). */
    public abstract void createButtons();

    /** The button in the centre of the wheel, or null. */
    public View createNaturalButton() {
        return null;
    }

    /**
     * A press for a listener that is no WheelButtonListener. Wheels whose listeners all take raw
     * ids do not decode anything here.
     */
    public void onButtonClicked(int id) {
    }

    /**
     * Builds the wheel. rotationAnimation turns it in from a quarter turn; the listener hears
     * onAnimationEnd when it stands (at once without the animation).
     */
    public final void setup(boolean withSecondaryButtons, float relativeSize, int buttonBackground,
            int strokeColor, int strokeSize, int buttonSize, int imageButtonLayout,
            int centerImageButtonLayout, int imageButtonTint, boolean rotationAnimation,
            WheelCallback listener) {
        this.withSecondaryButtons = withSecondaryButtons;
        this.relativeSize = relativeSize > 0 ? relativeSize : 0.5f;
        this.buttonBackground = buttonBackground;
        this.strokeColor = strokeColor;
        this.strokeSize = strokeSize;
        this.buttonSize = buttonSize;
        this.imageButtonLayout = imageButtonLayout;
        this.centerImageButtonLayout = centerImageButtonLayout;
        this.imageButtonTint = imageButtonTint;
        this.listener = listener;
        removeAllViews();
        buttons.clear();
        mainButtonCount = 0;
        secondaryButtonCount = 0;
        createButtons();
        naturalButton = createNaturalButton();
        if (naturalButton != null) {
            addView(naturalButton);
        }
        ringPaint.setColor(strokeColor);
        ringPaint.setStrokeWidth(strokeSize);
        animationEnded = false;
        if (rotationAnimation) {
            setRotation(-90f);
            animate().rotation(0f).setDuration(500L).withEndAction(this::notifyAnimationEnd);
        } else {
            post(this::notifyAnimationEnd);
        }
        requestLayout();
    }

    private void notifyAnimationEnd() {
        if (animationEnded) {
            return;
        }
        animationEnded = true;
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    private TextView createTextButton(int id, String text) {
        TextView button = new TextView(getContext());
        button.setId(id);
        button.setGravity(Gravity.CENTER);
        button.setText(MultiTypeHolder.getInstance().formatMarkup(text, false));
        button.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_textSize));
        if (buttonBackground != 0) {
            button.setBackgroundResource(buttonBackground);
        }
        button.setSoundEffectsEnabled(false);
        button.setOnClickListener(this);
        return button;
    }

    /** A text button on the outer ring; rotation turns its label (degrees). */
    public final TextView addWheelButton(int id, String text, float rotation) {
        TextView button = createTextButton(id, text);
        button.setRotation(rotation);
        buttons.add(button);
        addView(button);
        return button;
    }

    /** A text button on the inner ring. */
    public final TextView addSecondaryButton(int id, String text) {
        TextView button = createTextButton(id, text);
        buttons.add(button);
        addView(button);
        return button;
    }

    /** An icon button on the inner ring. */
    public final View addIconButton(int id, int drawableRes, String description) {
        return createIconButton(id, drawableRes, description, 0, 0, true);
    }

    /**
     * An icon button. layout 0 and tint 0 take the ones given to setup; add puts it on the inner
     * ring, otherwise the caller places it.
     */
    public final View createIconButton(int id, int drawableRes, String description, int layout,
            int tint, boolean add) {
        int layoutRes = layout != 0 ? layout : (add ? imageButtonLayout : centerImageButtonLayout);
        ImageView button = null;
        if (layoutRes != 0) {
            View inflated = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
            if (inflated instanceof ImageView) {
                button = (ImageView) inflated;
            }
        }
        if (button == null) {
            button = new ImageView(getContext());
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        button.setId(id);
        button.setImageResource(drawableRes);
        button.setContentDescription(description);
        int tintColor = tint != 0 ? tint : imageButtonTint;
        if (tintColor != 0) {
            button.setColorFilter(tintColor);
        }
        if (buttonBackground != 0) {
            button.setBackgroundResource(buttonBackground);
        }
        button.setSoundEffectsEnabled(false);
        button.setOnClickListener(this);
        if (add) {
            buttons.add(button);
            addView(button);
        }
        return button;
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (listener instanceof WheelButtonListener) {
            ((WheelButtonListener) listener).onButtonClick(id);
        } else {
            onButtonClicked(id);
        }
    }

    private int getButtonSizePx(int wheelSize) {
        if (buttonSize > 0) {
            return buttonSize;
        }
        return Math.max(1, wheelSize / 6);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        if (size == 0) {
            size = Math.max(width, height);
        }
        int spec = MeasureSpec.makeMeasureSpec(getButtonSizePx(size), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        setMeasuredDimension(width, height);
    }

    private float outerRadius() {
        int size = Math.min(getWidth(), getHeight());
        return size / 2f - getButtonSizePx(size) / 2f - strokeSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float cx = (r - l) / 2f;
        float cy = (b - t) / 2f;
        float outer = Math.max(0f, outerRadius());
        float inner = outer * relativeSize;
        int main = Math.min(mainButtonCount, buttons.size());
        int secondary = buttons.size() - main;
        for (int i = 0; i < buttons.size(); i++) {
            boolean onOuter = i < main;
            int count = onOuter ? main : secondary;
            int index = onOuter ? i : i - main;
            // Clockwise from the top
            double angle = Math.toRadians(-90.0 + 360.0 * index / count);
            float radius = onOuter ? outer : (count == 1 && naturalButton == null ? 0f : inner);
            placeCentered(buttons.get(i), cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)));
        }
        if (naturalButton != null) {
            placeCentered(naturalButton, cx, cy);
        }
    }

    private void placeCentered(View child, float x, float y) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        int left = Math.round(x - w / 2f);
        int top = Math.round(y - h / 2f);
        child.layout(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeSize <= 0 || getWidth() == 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = outerRadius();
        canvas.drawCircle(cx, cy, outer, ringPaint);
        if (buttons.size() > mainButtonCount && withSecondaryButtons) {
            canvas.drawCircle(cx, cy, outer * relativeSize, ringPaint);
        }
    }
}
