package org.vv.intro;

/**
 * Implementations receive the index of the page that has just been switched to.
 */
public interface OnViewChangeListener {
    /*自定义的view viewpager滑动监听器*/
    //当前的position
    void OnViewChange(int position);

}
