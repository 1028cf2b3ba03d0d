package com.qualeno.peoplecomm;

import android.view.View;

/**
 * 主界面之间视图切换工厂管理
 */
public interface IViewFactory {
	// 根据页面索引来创建View
	public View createView(int index);
}
