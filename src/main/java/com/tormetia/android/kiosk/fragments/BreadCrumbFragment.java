package com.tormetia.android.kiosk.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetia.android.kiosk.R;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * A row of breadcrumb titles, each drawn over a bar. crumbs holds the titles and crumbViews holds
 * one view per title in the same order, but it can hold fewer views until the layout exists.
 */
public class BreadCrumbFragment extends Fragment {
	Context context;
	Stack<String> crumbs = new Stack<String>();  
	Stack<View> crumbViews= new Stack<View>(); 
	LinearLayout layout;
	int blue ;
	int grey;
	private final  int imageId = 1;
	private final  int textId = 2;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = (LinearLayout) inflater.inflate(R.layout.bread_crumbs_fragment, null);
		alignCrumbsAndViews();
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		blue = context.getResources().getColor(R.color.dark_blue);
		grey = context.getResources().getColor(R.color.light_gray);
	}
	
	private void alignCrumbsAndViews() {
		while(crumbViews.size() < crumbs.size() ) {
			// The next title without a view is at index crumbViews.size(). Example: 3 titles and 1
			// view build views for indices 1 and 2.
			String crumb = crumbs.get(crumbViews.size());
			addCrumbToLayout(crumb);
		}
	}
	
	/**
	 * save a text crumb to the list of breadcrumbs
	 * @param crumb the title of the breadcrumb
	 * 
	 */
	public void pushCrumb(String crumb) {
		crumbs.push(crumb);
		// A view cannot be built before the layout exists; onCreateView builds the missing ones.
		if(layout != null) {
			addCrumbToLayout(crumb);
		}
	}
	
	private void addCrumbToLayout(String crumb) {
		RelativeLayout pushed = buildCrumbView(crumb);
		layout.addView(pushed);
		crumbViews.push(pushed);
	}

	private RelativeLayout buildCrumbView(String crumb) {
		RelativeLayout.LayoutParams textParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textParms.topMargin = toDP(10);

		TextView text = new TextView(context);
		text.setId(textId);
		text.setText(crumb);
		text.setTextColor(blue);
		text.setTextSize(20);
		text.setSingleLine();
		text.setTypeface(null, Typeface.BOLD);
		text.setLayoutParams(textParms);
		

		//measure the text width so we can create a line of appropriate width
		Paint paint = new Paint();
		Rect bounds = new Rect();
		paint.setTypeface(text.getTypeface());
		paint.setTextSize(text.getTextSize());
		paint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);
		
		// The bar and slot are the measured text width plus 5 pixels. Example: 120 px of text
		// gives a 125 px bar.
		RelativeLayout.LayoutParams imageParms =  new RelativeLayout.LayoutParams(bounds.width()+5, ViewGroup.LayoutParams.MATCH_PARENT);
		imageParms.addRule(RelativeLayout.CENTER_IN_PARENT);

		ImageView image =  new ImageView(context);
		image.setId(imageId);
		image.setBackgroundResource(R.drawable.thick_blue_bar);
	

		image.setLayoutParams(imageParms);

		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(bounds.width()+5, ViewGroup.LayoutParams.MATCH_PARENT);
		// A 30 dp gap separates consecutive crumbs.
		parms.rightMargin = toDP(30);

		RelativeLayout pushed = new RelativeLayout(context);
		pushed.setLayoutParams(parms);
		pushed.addView(image);
		pushed.addView(text);
		return pushed;
	}




	/**
	 * remove the latest views from the view hierarchy, and remove the text from the stack
	 * @return the top crumb
	 */
	public String popCrumb() throws EmptyStackException {
		// The view is popped before the title. If crumbViews is empty, EmptyStackException is
		// thrown before the layout or crumbs change.
		View popped = crumbViews.pop();
		layout.removeView(popped);
		return crumbs.pop();
	}

	/**
	 * get the last crumb in text
	 * @return the top crumb 
	 */
	public String peekCrumb() throws EmptyStackException {
		return crumbs.peek();
	}

	/**
	 * remove crumb titles and views and empty out the stack
	 */
	public void clear() {
		crumbs.clear();
		crumbViews.clear();
		layout.removeAllViews();
	}

	/**
	 * 
	 * @return the number of crumbs in the stack
	 */
	public int count() {
		return crumbs.size();
	}


	int toDP(float dps) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. Example: 10 dp at density 0.75 gives 7.5 + 0.5 =
		// 8.
		return (int) (dps * scale + 0.5f);
	}


}
