/*
 * Contract of lifecycle hooks named like Android's activity and fragment callbacks, plus void
 * setters taking one int each for tab index, theme resource, padding, layout mode, elevation,
 * scroll position, margin, visibility and alpha, and an isTransitioning query.
 */
package com.zalrebex.zangi.core.call;

public interface ViewStateController extends ZangiService {
	
	void onResume();
	
	void onPause();
	
	void onStart();
	
	void onStop();
	
	void onCreate();

    void onDestroy();

	boolean isTransitioning();

	void onAttach();

	void onRestart();

	void setTabIndex(int tabIndex);

	void onBackPressed();

	void onRefresh();

	void setTheme(int themeResId);

	void setPadding(int padding);

	void setLayoutMode(int layout);

	void setElevation(int elevationSize);

	void setScrollPosition(int startIndex);

	void setMargin(int margin);

	void setVisibility(int visibility);

	/**
	 * alpha is an int here, not a float.
	 */
	void setAlpha(int alpha);

	void onDetach();
}
