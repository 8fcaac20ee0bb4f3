/*
 * Draws a round time picker and reports each chosen hour and minute to a listener. In hour mode
 * the outer ring shows 12 and 1..11 and an inner ring shows 0 and 13..23; in minute mode the outer
 * ring shows 00..55 in steps of 5, plus an extra gold marker for a minute between them. The centre
 * shows HH:MM with the active part underlined. A tap near the centre switches between hours and
 * minutes, and a tap elsewhere picks a value by angle and, for hours, by ring. Drawing and touch
 * handling recompute the same geometry from the view size.
 */
package ru.dorrovex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

final class ReminderClockView extends View {
    /**
     * Called after every ring tap, even when the value did not change; centre taps do not call it.
     */
    interface Listener { void changed(int hour, int minute); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int hour;
    private int minute;
    /**
     * True while the minute dial is shown.
     */
    private boolean minutes;
    private Listener listener;

    ReminderClockView(Context context, int hour, int minute, Listener listener) {
        super(context);
        this.hour = hour;
        this.minute = minute;
        this.listener = listener;
        setContentDescription("Время. Нажмите часы или минуты в центре для переключения");
        setFocusable(true);
    }

    /**
     * Converts dp to pixels, e.g. 340 dp at density 2 gives 680 px.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int size = View.MeasureSpec.getSize(widthSpec);
        int preferred = (int) dp(340);
        // Height equals the width capped at 340 dp, so on a wide view the dial is sized by the
        // height.
        setMeasuredDimension(size, Math.min(size, preferred));
    }

    private void circle(Canvas canvas, float x, float y, float radius, int color, boolean stroke) {
        paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(dp(1));
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
        // Resets to FILL so that text drawn later with the shared paint is filled.
        paint.setStyle(Paint.Style.FILL);
    }

    private void label(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting half their sum centres the text
        // on y; e.g. ascent -30 and descent 8 put the baseline at y + 11.
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        // E.g. a 680 px square gives outer 285.6, inner about 197 and marker radius about 37.
        float outer = Math.min(getWidth(), getHeight()) * .42f;
        float inner = outer * .69f;
        float marker = outer * .13f;
        circle(canvas, x, y, outer, 0xFF394753, true);
        if (!minutes) circle(canvas, x, y, inner, 0xFF394753, true);

        for (int index = 0; index < 12; index++) {
            // index * 30 - 90 puts index 0 at the top, and angles grow clockwise because screen y
            // points down.
            double angle = Math.toRadians(index * 30 - 90);
            float horizontal = x + (float) Math.cos(angle) * outer;
            float vertical = y + (float) Math.sin(angle) * outer;
            int value = minutes ? index * 5 : (index == 0 ? 12 : index);
            boolean selected = minutes ? minute == value : hour == value;
            circle(canvas, horizontal, vertical, marker, selected ? ReminderUi.GOLD : 0xFF121E27, false);
            circle(canvas, horizontal, vertical, marker, selected ? ReminderUi.GOLD : 0xFF61707C, true);
            label(canvas, minutes ? String.format(Locale.ROOT, "%02d", value) : String.valueOf(value), horizontal, vertical, outer * .14f, selected ? 0xFF15191D : 0xFFE4EAF0);
            if (!minutes) {
                // The inner ring reads 0 at the top and 13..23 clockwise.
                int innerHour = index == 0 ? 0 : index + 12;
                float h = x + (float) Math.cos(angle) * inner;
                float v = y + (float) Math.sin(angle) * inner;
                boolean innerSelected = hour == innerHour;
                circle(canvas, h, v, marker, innerSelected ? ReminderUi.GOLD : 0xFF121E27, false);
                circle(canvas, h, v, marker, innerSelected ? ReminderUi.GOLD : 0xFF61707C, true);
                label(canvas, String.valueOf(innerHour), h, v, outer * .14f, innerSelected ? 0xFF15191D : 0xFFD4DDE6);
            }
        }
        // Any minute off the 5-minute marks gets its own marker at 6 degrees per minute; e.g. 17
        // gives 12 degrees, just past three o'clock.
        if (minutes && minute % 5 != 0) {
            double angle = Math.toRadians(minute * 6 - 90);
            float h = x + (float) Math.cos(angle) * outer;
            float v = y + (float) Math.sin(angle) * outer;
            circle(canvas, h, v, marker, ReminderUi.GOLD, false);
            label(canvas, String.format(Locale.ROOT, "%02d", minute), h, v, marker, 0xFF15191D);
        }

        label(canvas, String.format(Locale.ROOT, "%02d", hour), x - outer * .22f, y, outer * .24f, minutes ? 0xFFC4CED8 : 0xFFFFC14E);
        label(canvas, ":", x, y, outer * .24f, 0xFF9AA8B5);
        label(canvas, String.format(Locale.ROOT, "%02d", minute), x + outer * .22f, y, outer * .24f, minutes ? 0xFFFFC14E : 0xFFC4CED8);
        paint.setColor(ReminderUi.GOLD);
        paint.setStrokeWidth(dp(2));
        float lineX = minutes ? x + outer * .22f : x - outer * .22f;
        canvas.drawLine(lineX - outer * .15f, y + outer * .19f, lineX + outer * .15f, y + outer * .19f, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Other actions still return true, because ACTION_DOWN must be consumed for ACTION_UP to
        // arrive.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        performClick();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float outer = Math.min(getWidth(), getHeight()) * .42f;
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        double distance = Math.hypot(dx, dy);
        // Inside 0.46 of the outer radius, the right half selects minutes and the left half
        // selects hours; no value changes.
        if (distance < outer * .46f) {
            minutes = dx > 0;
            invalidate();
            return true;
        }
        // atan2 measures clockwise from the +x axis; adding 450 and taking mod 360 measures from
        // the top instead, e.g. straight up gives -90 + 450 = 360, which becomes 0.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 450) % 360;
        // Rounds to the nearest 6 degrees, and % 60 folds a full turn back to 0, e.g. 357 degrees
        // gives round(59.5) = 60, which becomes 0.
        if (minutes) minute = ((int) Math.round(angle / 6)) % 60;
        else {
            int index = ((int) Math.round(angle / 30)) % 12;
            // 0.845 is midway between the inner ring at 0.69 and the outer ring at 1.0, so the
            // nearer ring wins.
            hour = distance < outer * .845f ? (index == 0 ? 0 : index + 12) : (index == 0 ? 12 : index);
        }
        setContentDescription(String.format(Locale.ROOT, "Время %02d:%02d. Выбор %s", hour, minute, minutes ? "минут" : "часов"));
        listener.changed(hour, minute);
        invalidate();
        return true;
    }

    /**
     * onTouchEvent calls this on each release, so click listeners and accessibility click events
     * still run.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
