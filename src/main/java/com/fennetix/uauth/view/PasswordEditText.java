/*
 * Draws a password field as a row of passwordLength cells inside a stroked border, with one filled
 * dot per typed character instead of the text. The constructor reads sizes and colors from XML
 * attributes, switches to password input, hides the cursor and clears the background. onDraw
 * recomputes the cell width from the current view width on every draw.
 */
package com.fennetix.uauth.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import com.fennetix.uauth.R;

public class PasswordEditText extends AppCompatEditText {
    /**
     * Number of cells to draw; onDraw divides by it, so it must be above zero.
     */
    public int passwordLength = 6;

    public int bgColor = Color.parseColor("#d1d2d6");
    public int borderWidth = 1;
    public int cornerRadius = 0;
    public int divisionLineWidth = 1;
    public int divisionLineColor = bgColor;

    public int passwordRadius = 4;
    /**
     * Field initializers chain, so the lines and dots start with the background's default color
     * unless attributes override them.
     */
    public int passwordColor = divisionLineColor;
    public int cellWidth;

    public Paint paint;

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);

        // Turns the dp defaults above into pixels, so it must run before any drawing.
        initAttributes(context, attrs);

        //设置编辑框的属性
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.setCursorVisible(false);
        this.setBackground(null);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Splits the width left after the separators evenly. For example, width 600 with 6 cells
        // and 1px lines gives (600 - 5) / 6 = 99 by integer division.
        cellWidth = (this.getWidth() - (passwordLength - 1) * divisionLineWidth) / passwordLength;

        //draw the background
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        // Inset by borderWidth on every side so the stroke stays inside the view.
        RectF bgRect = new RectF(borderWidth, borderWidth,
                this.getWidth() - borderWidth, this.getHeight() - borderWidth);
        if (cornerRadius == 0) {
            canvas.drawRect(bgRect, paint);
        } else {
            canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint);
        }

        // draw divide lines
        paint.setStrokeWidth(divisionLineWidth);
        paint.setColor(divisionLineColor);
        for (int i = 0; i < passwordLength - 1; i++) {
            float cellX = (i + 1) * divisionLineWidth + (i + 1) * cellWidth + borderWidth;
            canvas.drawLine(cellX, borderWidth, cellX, this.getHeight() - borderWidth, paint);
        }

        // draw the password point
        int Len = this.getText().length();
        paint.setColor(passwordColor);
        paint.setStyle(Paint.Style.FILL);
        for (int pos = 0; pos < Len; pos++) {
            // Centre of cell pos, using integer division for cellWidth / 2. With the numbers
            // above, pos 1 gives 1 + 99 + 49 + 1 = 150.
            float cx = pos * divisionLineWidth + (pos * cellWidth) + cellWidth / 2 + borderWidth;
            canvas.drawCircle(cx, this.getHeight() / 2, passwordRadius, paint);
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        //Obtain a typed array of attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);
        divisionLineWidth = (int) typedArray.getDimension(R.styleable.PasswordEditText_divisionLineSize,
                dpToPx(divisionLineWidth));
        passwordRadius = (int) typedArray.getDimension(R.styleable.PasswordEditText_passwordRadius,
                dpToPx(passwordRadius));
        borderWidth = (int) typedArray.getDimension(R.styleable.PasswordEditText_bgSize,
                dpToPx(borderWidth));
        cornerRadius = (int) typedArray.getDimension(R.styleable.PasswordEditText_bgCorner,
                0);

        //Get the color from the typed array
        bgColor = typedArray.getColor(R.styleable.PasswordEditText_bgColor, bgColor);
        divisionLineColor = typedArray.getColor(R.styleable.PasswordEditText_divisionLineColor, divisionLineColor);
        // Falls back to the divisionLineColor already resolved above, so the dots match the lines
        // unless passwordColor is set.
        passwordColor = typedArray.getColor(R.styleable.PasswordEditText_passwordColor, divisionLineColor);

        //recycle the typed array
        typedArray.recycle();
    }

    /**
     * Scales dp by the display density and truncates the result to int.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
