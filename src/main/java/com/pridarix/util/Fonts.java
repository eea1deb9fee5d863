/*
 * Loads five typefaces from assets into static fields, then applies them across a view tree.
 * setTypeface walks the tree depth first. Each TextView gets the bold face if its current face is
 * bold, or the caller's default otherwise. Each requested substring is then overlaid with its own
 * typeface through CustomTypefaceSpan spans built by applyCustomTypeface. init must run first;
 * until then the fields hold null.
 */
package com.pridarix.util;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

public class Fonts {

    public static Typeface tfGothamBook = null;
    public static Typeface tfGothamBold = null;
    public static Typeface tfGothamBlack = null;
    public static Typeface tfGothamMedium = null;
    public static Typeface tfGothamLight = null;
    
    public static void init( AssetManager mgr) {
        tfGothamBook = Typeface.createFromAsset(mgr, "fonts/Gotham-Book.otf");
        tfGothamMedium = Typeface.createFromAsset(mgr, "fonts/Gotham-Medium.otf");
        tfGothamBold = Typeface.createFromAsset(mgr, "fonts/Gotham-Bold.otf");
        tfGothamBlack = Typeface.createFromAsset(mgr, "fonts/Gotham-Black.otf");
        tfGothamLight = Typeface.createFromAsset(mgr, "fonts/Gotham-Light.otf");
    }
    
    public static class CustomSubstringTypeface {
        public final String substring;
        public final Typeface tf;
        public CustomSubstringTypeface(String start, Typeface tf) {
            this.substring = start;
            this.tf = tf;
        }
    }
    public static void setTypeface ( View v, Typeface tfDefault, CustomSubstringTypeface ... substrings ) {
        // Each recursive call has its own try, so an exception on one child is printed and its
        // siblings are still processed.
        try {
            
            // Number pickers keep their default font
            if ( v instanceof NumberPicker )
            	return;
            
            if ( v instanceof ViewGroup ) {
                ViewGroup vg = (ViewGroup)v;
    
                for ( int i = 0; i < vg.getChildCount(); i++ ){
                    View child = vg.getChildAt(i);
                    setTypeface(child, tfDefault, substrings );
                }
    
            } else if ( v instanceof TextView ) {
                TextView tv = (TextView)v;
                Typeface tf = tv.getTypeface();
                // Only the bold flag of the current face is carried over; any other style falls
                // back to tfDefault.
                if ( tf != null && tf.isBold() )
                   tv.setTypeface(Fonts.tfGothamBold);
                else
                    tv.setTypeface(tfDefault);
                for ( CustomSubstringTypeface ss : substrings ) {
                   SpannableStringBuilder ssb = new SpannableStringBuilder(tv.getText());
                   // Spans are computed on the plain text and copied onto ssb at offset 0; both
                   // hold the same characters, so the offsets line up.
                   Spanned part = (Spanned) applyCustomTypeface(ssb.toString(), ss.substring, ss.tf);
                   TextUtils.copySpansFrom(part, 0, part.length(), null, ssb, 0);
                   tv.setText(ssb);
                }
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface tf;
        
        public CustomTypefaceSpan(Typeface typeface) {
            // The family name given to super is not what gets drawn. Both update methods below set
            // tf directly on the paint, for drawing and for measuring, so measured widths match
            // the rendered face.
            super("sans-serif");
            this.tf = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            setTypeFace(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            setTypeFace(paint);
        }

        private void setTypeFace(Paint paint) {
            paint.setTypeface(tf);
        }
    }

    public static CharSequence applyCustomTypeface(String s, String string, Typeface tf) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(s);

        int index = s.indexOf(string);
        while(index != -1) {
            ssb.setSpan(new CustomTypefaceSpan(tf), index, string.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes at the end of the previous match, so matches never overlap: in
            // "aaaa" with "aa", spans cover 0–2 and 2–4, not 1–3.
            index = s.indexOf(string, string.length() + index);
        }
        return ssb;
    }

}
