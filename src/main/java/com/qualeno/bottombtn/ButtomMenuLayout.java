/*
 * Runs the four-tab bottom menu of MainActivity. The constructor looks up each tab's views by the
 * ids in the shared BottomButton, registers itself as their click listener and as the view factory
 * of the main ViewContainer, then selects tab 0. A click maps the clicked layout's id back to a
 * tab index, restyles every tab and asks the container to flip. The container then builds each
 * page by calling createView with that index.
 */
package com.qualeno.bottombtn;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.peoplecomm.BaseView;
import com.qualeno.peoplecomm.CenterView;
import com.qualeno.peoplecomm.HomeView;
import com.qualeno.peoplecomm.IViewFactory;
import com.qualeno.peoplecomm.IndentView;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.peoplecomm.R;
import com.qualeno.peoplecomm.TrolleyView;
import com.qualeno.peoplecomm.ViewContainer;

public class ButtomMenuLayout implements IViewFactory,View.OnClickListener {
	private MainActivity mContext;
	private BottomButton mBottomItem;
	private ViewContainer mContainer;
	/**
	 * Keeps the focus from before the latest change. After the first switch it is still -1.
	 */
	int lastIndex = -1;
	/**
	 * Starts at -1, meaning no tab is selected, so the first switchViewTab(0) is not skipped.
	 */
	int	mCurrentFocus = -1;
	public BaseView newView;
	
	public ButtomMenuLayout(MainActivity context){
		mContext = context;
		mBottomItem = BottomButton.getInstance();
		initViewTab();		
	}
	
	/**
	 * 初始化视图
	 */
	private void initViewTab(){
		
		for(int i=0;i<mBottomItem.mNum;i++){
			// The activity's layout must already hold these ids. Otherwise findViewById returns
			// null and the next line throws.
			mBottomItem.mLinears[i] = ((LinearLayout)mContext.findViewById(mBottomItem.mLayouts_id[i])); 		
			mBottomItem.mLinears[i].setOnClickListener(this);
			mBottomItem.mImages[i] = ((ImageView)mContext.findViewById(mBottomItem.mImages_id[i]));
			mBottomItem.mTexts[i] = ((TextView)mContext.findViewById(mBottomItem.mTexts_id[i]));
		}
		
        mContainer = (ViewContainer)mContext.findViewById(R.id.main_view_container);
        // The factory has to be set before the switchViewTab(0) call below makes the container
        // flip.
        mContainer.setViewFactory(this);
        
        switchViewTab(0);		
	}
	
	/**
	 * set当前的视图
	 * @param index
	 * 界面索引值
	 */
	
	public void switchViewTab(int index){
		// A click on the tab that is already selected does nothing.
		if(index == mCurrentFocus)
			return;    		
		setViewTab(index);
		mContainer.flipToView(index);	
	}
	
	/**
	 * 恢复以前按钮的样式，并设置现在按钮的样式
	 * 
	 */
	
	private void setViewTab(int index){
		if(index == mCurrentFocus)
			return;
		lastIndex = mCurrentFocus;
		mCurrentFocus = index;
		
		for(int i=0;i<mBottomItem.mNum;i++){
			// Only the selected tab gets its pressed drawable and red text. Every other tab gets
			// its unpressed drawable and grey text.
			mBottomItem.mImages[i].setBackgroundResource(i == index ? mBottomItem.mImages_down[i] : mBottomItem.mImages_up[i]);
			mBottomItem.mTexts[i].setTextColor(Color.parseColor(i == index ? "#F04C37" : "#484848"));
		}
		
	}
	
	@Override
	public void onClick(View v) {
		for(int i=0;i<mBottomItem.mNum;i++){	    	
	    	// Compares the clicked view's id with each tab's layout id. Only the matching tab
	    	// switches.
	    	if(v.getId() == mBottomItem.mLayouts_id[i]){
	    		switchViewTab(i);
	    	}				
		}		
	}

	@Override
	public View createView(int index) {
        // Chooses the page class by layout id, and any other layout falls through to HomeView. For
        // example, index 0 maps to home_view, so it builds a HomeView. newView keeps only the most
        // recently built page.
        if (mBottomItem.mView[index] == R.layout.center_view) {
        	newView = new CenterView(mContext, mBottomItem.mView[index], this);
        	return newView.getView();
        } 
        else if (mBottomItem.mView[index] == R.layout.indent_view) {
        	newView = new IndentView(mContext, mBottomItem.mView[index], this);
        	return newView.getView();
        }	
        else if (mBottomItem.mView[index] == R.layout.trolley_view) {
        	newView = new TrolleyView(mContext, mBottomItem.mView[index], this);
        	return newView.getView();
        }
		else {
			newView = new HomeView(mContext, mBottomItem.mView[index], this);
			return newView.getView();
		}
	}
}
