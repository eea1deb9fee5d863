/*
 * Toggle button whose background is a solid color layered under a fixed icon, with the color
 * following the checked state: onColor when checked, offColor otherwise. Every state or color
 * change goes through syncState, which picks the color and rebuilds the whole layered background.
 * The first background is built in init during construction, and later rebuilds only happen once
 * that first background exists.
 */
package com.pridarix.companion.customui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.pridarix.companion.R;
import com.pridarix.util.JBLog;

public class JToggleButton extends ToggleButton  implements View.OnClickListener {
	public static final String TAG = JToggleButton.class.getSimpleName();
	int currentColor ;
	private ColorDrawable backgroundDrawable ;
	private Drawable forgroundDrawable ;
	private LayerDrawable layerDrawable ;
	/**
	 * -1 is only a placeholder; init replaces both colors from resources before syncState first
	 * reads them.
	 */
	private int onColor = -1 ;
	private int offColor = -1 ;
	Context context ;
	
	public JToggleButton(Context context) {
	  this(context, null);
	  JBLog.d(TAG, "JToggleButton() ");
	}
	   
	public JToggleButton(Context context, AttributeSet attrs) {
	  super(context, attrs, R.style.toggleButton);
	  this.context = context ;
	  init(context);
	}
	
	@Override
	public void setChecked(boolean checked) {
	  super.setChecked(checked);
	  if(forgroundDrawable != null){
	    syncState();
	  }
	}
	
	private void init(Context context){
		offColor = context.getResources().getColor(R.color.light_grey);
		onColor = context.getResources().getColor(R.color.hero_black_background) ;
		currentColor = offColor ;
		forgroundDrawable =  context.getResources().getDrawable(R.drawable.ic_toggle);
		JBLog.d(TAG, "JToggleButton init "+ (null == forgroundDrawable) );
		setAccentedBackground();
		this.setEnabled(true);
		this.setClickable(true);
		syncState();
	}
	
	private void syncState(){
	  currentColor = offColor ; 
	  if(isChecked()){
	    currentColor = onColor ;
	  }
	  JBLog.d(TAG, "syncState is Background null "+(backgroundDrawable == null) + " currentColor "+currentColor);
	  // backgroundDrawable stays null until setAccentedBackground first runs, so the rebuild is
	  // skipped only before that point.
	  if(backgroundDrawable != null){
	    setAccentedBackground();
	  }
	}
	
	@Override
	public void onClick(View arg0) {
	}
	
	/**
	 * The new color is applied at once by syncState, though it is only visible while the button is
	 * checked.
	 */
	public void setOnColor(int color){
		onColor = color ;
		JBLog.d(TAG, "setOnColor "+(backgroundDrawable == null) + " onColor " + onColor);
		syncState();
	}
	
	public void setOffColor(int color){
		offColor = color ;
		syncState();
	}
	
	private void setAccentedBackground(){
		// A fresh ColorDrawable and LayerDrawable are built on every call; the color comes first
		// in the array, so it is drawn beneath the icon.
		backgroundDrawable = new ColorDrawable(currentColor);
		Drawable [] drawables = {backgroundDrawable , forgroundDrawable};
		layerDrawable = new LayerDrawable(drawables);
		this.setBackgroundDrawable(layerDrawable);
		JBLog.d(TAG, "setAccentedBackground "+(drawables == null) + " color is orange "+(currentColor == context.getResources().getColor(R.color.hero_orange_background)));
	}
}
