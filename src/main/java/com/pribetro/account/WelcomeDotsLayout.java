/*
 * Draws a horizontal row of page-indicator dots with one highlighted. WelcomeActivity creates the
 * row with a count and a start page, and its pager adapter calls setActiveDot while scrolling.
 */
package com.pribetro.account;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvilor.lib.account.R;

public class WelcomeDotsLayout extends LinearLayout{
    /**
     * Margin in pixels applied on all four sides of every dot.
     */
    private static int DOTS_LAYOUT_MARGIN = 4;
    private int mDotsCount;
    private int mActiveDot;
    
    /**
     * Leaves the count at 0, so setActiveDot updates no images for a row built this way.
     */
    public WelcomeDotsLayout (Context context) {
        super(context);
    }
    
    public WelcomeDotsLayout (Context context, int dotsCount, int startPage) {
        super(context);
        // Valid start pages run from 0 to dotsCount-1; for example, 4 dots with startPage 4 is
        // rejected.
        if (dotsCount <= 0 || startPage < 0 || startPage >= dotsCount) throw new IllegalArgumentException();
        mDotsCount = dotsCount;
        mActiveDot = startPage;
        setOrientation(HORIZONTAL);
        // A single LayoutParams instance is shared by all the dots.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(DOTS_LAYOUT_MARGIN, DOTS_LAYOUT_MARGIN, DOTS_LAYOUT_MARGIN, DOTS_LAYOUT_MARGIN);
        for (int i = 0; i < dotsCount; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(params);
            if (i == startPage) iv.setImageResource(R.drawable.dot_active);
            else iv.setImageResource(R.drawable.dot);
            addView(iv);
        }
    }

    /**
     * 
     * @param activeDot index of the dot to highlight
     * @return true if activeDot value has been modified
     */
    public boolean setActiveDot(int activeDot) {
        boolean result = false;
        // Repeated calls with the same index, which are frequent from scroll callbacks, return
        // false without touching any image; an index outside the row is still stored but lights no
        // dot.
        if (mActiveDot != activeDot) { 
            mActiveDot = activeDot;
            for (int i = 0; i < mDotsCount; i++) {
                ImageView iv = (ImageView)getChildAt(i);
                if (i == activeDot) iv.setImageResource(R.drawable.dot_active);
                else iv.setImageResource(R.drawable.dot);
            }
            result = true;
        }
        
        return result;
    }
}
