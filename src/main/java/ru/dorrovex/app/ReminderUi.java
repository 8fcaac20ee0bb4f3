/*
 * Builds the screens' views in code with one dark palette and gold accent. Factory methods return
 * preconfigured widgets, and add and weighted attach them to LinearLayouts with sizes given in dp
 * and converted through dp(). theme paints the system bars to match the background.
 */
package ru.dorrovex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ReminderUi {
    /**
     * ARGB values with full alpha.
     */
    static final int BG=0xFF080F14, PANEL=0xFF111C25, GOLD=0xFFFFB31F, TEXT=0xFFEFF3F6, MUTED=0xFF9EACBA, LINE=0xFF34434E;
    /**
     * Rounds to the nearest pixel, e.g. 46 dp at density 2.75 is 126.5, plus .5 truncates to 127.
     */
    static int dp(Context c,float v){return (int)(v*c.getResources().getDisplayMetrics().density+.5f);}
    /**
     * A stroke of 0 draws no border; borders are always 1 dp wide, and the radius is in dp.
     */
    static GradientDrawable bg(Context c,int color,int stroke,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(c,radius));if(stroke!=0)g.setStroke(dp(c,1),stroke);return g;}
    static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);return l;}
    static LinearLayout row(Context c){LinearLayout l=new LinearLayout(c);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    static TextView text(Context c,String s,int sp,int color){TextView t=new TextView(c);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER_VERTICAL);return t;}
    static TextView title(Context c,String s,int sp){TextView t=text(c,s,sp,TEXT);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    /**
     * Primary buttons get dark text on gold with no border; others get light text on the panel
     * colour with a line border. Both minimum-height setters are given 46 dp.
     */
    static Button button(Context c,String label,boolean primary){Button b=new Button(c);b.setText(label);b.setAllCaps(false);b.setTextSize(14);b.setTextColor(primary?BG:TEXT);b.setMinHeight(dp(c,46));b.setMinimumHeight(dp(c,46));b.setPadding(dp(c,12),dp(c,6),dp(c,12),dp(c,6));b.setBackground(bg(c,primary?GOLD:PANEL,primary?0:LINE,10));return b;}
    // Negative heights are layout constants (MATCH_PARENT / WRAP_CONTENT) and are passed through as-is
    static void add(LinearLayout p,View v,int h,int mt){Context c=p.getContext();LinearLayout.LayoutParams q=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,h<0?h:dp(c,h));q.topMargin=dp(c,mt);p.addView(v,q);}
    /**
     * Zero width lets the weights divide the row, so two views of weight 1 each take half, less 3
     * dp on each side.
     */
    static void weighted(LinearLayout p,View v,float w){LinearLayout.LayoutParams q=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,w);q.setMargins(dp(p.getContext(),3),0,dp(p.getContext(),3),0);p.addView(v,q);}
    static CheckBox check(Context c,String label,boolean checked){CheckBox x=new CheckBox(c);x.setText(label);x.setTextColor(TEXT);x.setTextSize(13);x.setChecked(checked);x.setButtonTintList(ColorStateList.valueOf(GOLD));x.setMinHeight(dp(c,42));return x;}
    static EditText input(Context c,String hint,String value){EditText e=new EditText(c);e.setSingleLine();e.setText(value);e.setHint(hint);e.setTextColor(TEXT);e.setHintTextColor(MUTED);e.setTextSize(16);e.setPadding(dp(c,12),dp(c,8),dp(c,12),dp(c,8));e.setBackground(bg(c,BG,LINE,10));return e;}
    /**
     * Clearing all system UI flags also clears any light-status-bar flag, so bar icons stay light
     * on the dark bars.
     */
    static void theme(Activity a){a.getWindow().setStatusBarColor(BG);a.getWindow().setNavigationBarColor(BG);a.getWindow().getDecorView().setSystemUiVisibility(0);}
}
