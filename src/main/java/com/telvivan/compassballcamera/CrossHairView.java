/*
 * Draws a red cross centred in the view and sizes it from the view's dimensions each time they
 * change.
 */
package com.telvivan.compassballcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class CrossHairView extends View {
    float centerX, centerY, radius;
    Paint red;

    public CrossHairView(Context context) {
        super(context);
        }

    public CrossHairView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        }

    public CrossHairView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        centerX=(float) w/2;
        centerY=(float) h/2;

        // Each arm reaches half the smaller half-dimension: a 1080×1920 view gives centre (540,
        // 960), radius 270 and stroke max(2, 5.4) = 5.4 pixels.
        radius = Math.min(centerX,centerY)/2;
        red = new Paint();
        red.setStyle(Paint.Style.STROKE);
        red.setColor(0xffff0000);
        red.setStrokeWidth(Math.max(2f, radius / 50));
        }

    @Override
    protected void onDraw(Canvas canvas) {
		// Each line spans 2*radius through the centre, vertical first, then horizontal.
		canvas.drawLine(centerX , centerY - radius, centerX, centerY+radius, red);
		canvas.drawLine(centerX - radius , centerY , centerX+radius, centerY, red);
        }
    }
