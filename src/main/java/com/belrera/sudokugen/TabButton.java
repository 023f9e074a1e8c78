/*
 * Draws a checkbox as a tab with rounded top corners: a filled shape whose color depends on the
 * checked state, outlined by a border stroke, with the normal checkbox content drawn on top.
 * Checked tabs leave the bottom edge open and extend it down, while unchecked tabs close the
 * outline along the bottom.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class TabButton extends AppCompatCheckBox {
    private Paint m_fillCheckedPaint = null;
    private Paint m_fillUncheckedPaint = null;
    private Paint m_strokePaint = null;

    /**
     * Pixel sizes read from dimension resources.
     */
    private float m_strokeWidth;
    private float m_cornerRadius;

    private RectF m_drawRect = new RectF();
    private Path m_drawPath = new Path();

    public TabButton(Context context) {
        super(context);
        localInit();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        localInit();
    }

    public TabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        localInit();
    }

    /**
     * Reads resources through MainActivity.getInstance(), so that activity must exist before any
     * TabButton is built.
     */
    private void localInit() {
        m_strokeWidth = MainActivity.getInstance().getResources().getDimension(R.dimen.button_frame_width);
        m_cornerRadius = MainActivity.getInstance().getResources().getDimension(R.dimen.button_corner_radius);

        m_fillCheckedPaint = new Paint();
        m_fillCheckedPaint.setAntiAlias(true);
        m_fillCheckedPaint.setStyle(Paint.Style.FILL);
        m_fillCheckedPaint.setColor(MainActivity.getInstance().getResources().getColor(R.color.globalBackgroundColor));

        // Copy of the checked paint that differs only in color.
        m_fillUncheckedPaint = new Paint(m_fillCheckedPaint);
        m_fillUncheckedPaint.setColor(MainActivity.getInstance().getResources().getColor(R.color.tab_button_unchecked_color));

        m_strokePaint = new Paint();
        m_strokePaint.setAntiAlias(true);
        m_strokePaint.setStyle(Paint.Style.STROKE);
        m_strokePaint.setColor(MainActivity.getInstance().getResources().getColor(R.color.buttonFrameColor));
        m_strokePaint.setStrokeWidth(m_strokeWidth);
        m_strokePaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke width, so the stroke, centered on the path, stays inside the
        // view; a 4 px stroke gives a 2 px inset.
        m_drawRect.set(0, 0, getWidth(), getHeight());
        m_drawRect.inset(0.50f * m_strokeWidth, 0.50f * m_strokeWidth);
        if (isChecked()) {
            // With no bottom edge drawn when checked, the sides extend down by the other half
            // stroke to reach the view's bottom edge.
            m_drawRect.bottom += 0.50f * m_strokeWidth;
        }

        m_drawPath.reset();
        // The path runs up the left side, through a 90-degree arc from 180 to 270 degrees at the
        // top-left, across the top, through 270 to 360 degrees at the top-right, then down the
        // right side.
        m_drawPath.moveTo(m_drawRect.left, m_drawRect.bottom);
        m_drawPath.lineTo(m_drawRect.left, m_drawRect.top + m_cornerRadius);
        m_drawPath.arcTo(m_drawRect.left, m_drawRect.top, m_drawRect.left + 2 * m_cornerRadius, m_drawRect.top + 2 * m_cornerRadius, 180, 90, false);
        m_drawPath.lineTo(m_drawRect.right - m_cornerRadius, m_drawRect.top);
        m_drawPath.arcTo(m_drawRect.right - 2 * m_cornerRadius, m_drawRect.top, m_drawRect.right, m_drawRect.top + 2 * m_cornerRadius, 270, 90, false);
        m_drawPath.lineTo(m_drawRect.right, m_drawRect.bottom);
        // Closing adds the bottom edge, so the stroke outlines the unchecked tab on all four
        // sides.
        if (!isChecked()) {
            m_drawPath.close();
        }

        canvas.drawPath(m_drawPath, isChecked() ? m_fillCheckedPaint :  m_fillUncheckedPaint);
        canvas.drawPath(m_drawPath, m_strokePaint);
        // The base class draws last, so its content sits above the custom background.
        super.onDraw(canvas);
    }
}
