/*
 * Supplies the four tutorial pages to a ViewPager, inflating each layout on demand and keeping the
 * third page's hand and mini views in fields. startHandsAnimation moves both hands toward a point
 * near the mini view and back. It chains a down set and an up set through their end callbacks, so
 * the motion repeats until stopHandsAnimation sets handsStopped. The last page's link goes through
 * the activity's onBackPressed.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.pridarix.util.Fonts;

class JawsTutorialPagerAdapter extends PagerAdapter {

    View leftHandView;
    View rightHandView;
    View miniJamboxView;
    Activity activity;
    /**
     * Checked in each end callback; once it is true, the chain of hand animations stops.
     */
    boolean handsStopped;

    public JawsTutorialPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        switch (position) {
            case 0:
                // Layouts are inflated without a parent and added to the container below; the
                // returned view is itself the page key that isViewFromObject compares.
                v = LayoutInflater.from(activity).inflate(R.layout.jaws_tutorial_page1, null);
                break;
            case 1:
                v = LayoutInflater.from(activity).inflate(R.layout.jaws_tutorial_page2, null);
                break;
            case 2:
                v = LayoutInflater.from(activity).inflate(R.layout.jaws_tutorial_page3, null);
                // Kept for the animation methods; these fields stay null until this page has been
                // created.
                leftHandView = v.findViewById(R.id.leftHand);
                rightHandView = v.findViewById(R.id.rightHand);
                miniJamboxView = v.findViewById(R.id.jaws_tutorial_mini);
                break;
            case 3:
                v = LayoutInflater.from(activity).inflate(R.layout.jaws_tutorial_page4, null);
                v.findViewById(R.id.jawsTutorial4Text3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });

                break;
        }
        Fonts.setTypeface(v, Fonts.tfGothamBook);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return JawsTutorialActivity.TOTAL_PAGES;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    public void startHandsAnimation() {
        handsStopped = false;
        if(miniJamboxView != null) {
            // The distance from the left hand's top to 20 pixels below the mini view's top. For
            // example, tops of 400 and 250 give 130, so the hands translate by -130, up toward the
            // mini view. Before layout both tops read 0, which gives a 20 pixel move downward.
            final float delta = leftHandView.getTop() - miniJamboxView.getTop() - 20;

            if (leftHandView != null) {
                leftHandView.startAnimation(getHandMoveDownAnimationSet(leftHandView, 0,
                        -delta));
            }
            if (rightHandView != null) {
                // The right hand starts 3500 ms after the left, so the two hands move out of step.
                rightHandView.startAnimation(getHandMoveDownAnimationSet(rightHandView, 3500,
                        -delta));
            }
        }
    }

    public void stopHandsAnimation() {
        // The flag is set before clearing, so any end callback fired afterwards does not start the
        // next leg.
        handsStopped = true;
        if (leftHandView != null) {
            leftHandView.clearAnimation();
        }
        if (rightHandView != null) {
            rightHandView.clearAnimation();
        }
    }

    private AnimationSet getHandMoveDownAnimationSet(final View v,
            long startOffsetMsec, final float deltaY) {
        // The set shares its interpolator with its child, and setDuration on the set gives the
        // move 1500 ms once the start offset has passed.
        AnimationSet aSet = new AnimationSet(true);

        Animation down = new TranslateAnimation(0, 0, 0, deltaY);
        down.setStartOffset(startOffsetMsec);

        aSet.addAnimation(down);
        aSet.setDuration(1500);
        aSet.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the return move after a 2000 ms pause and passes the same deltaY, so the
                // return starts where this move ended.
                if (!handsStopped) {
                    v.startAnimation(getHandMoveUpAnimationSet(v, 2000, deltaY));
                }
            }
        });

        return aSet;
    }

    private AnimationSet getHandMoveUpAnimationSet(final View v,
            long startOffsetMsec, final float deltaY) {
        AnimationSet aSet = new AnimationSet(true);

        Animation up = new TranslateAnimation(0, 0, deltaY, 0);
        up.setStartOffset(startOffsetMsec);

        aSet.addAnimation(up);
        aSet.setDuration(1500);
        aSet.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!handsStopped) {
                    // Waits 5000 ms before the next outward move, so after the first move each
                    // hand repeats a cycle of 2000 + 1500 + 5000 + 1500 = 10000 ms.
                    v.startAnimation(getHandMoveDownAnimationSet(v, 5000, deltaY));
                }
            }
        });

        return aSet;
    }

}
