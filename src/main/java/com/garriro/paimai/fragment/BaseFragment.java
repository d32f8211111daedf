/*
 * Base for the app's fragments: it forwards the ITitle title-bar calls to the host activity
 * captured in onAttach, subscribes to the default EventBus only while resumed, and logs lifecycle
 * steps when isDebug is set. Subclasses set their headers through setIconTitle and add their own
 * @Subscribe methods, which receive events only between onResume and onPause.
 */
package com.garriro.paimai.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garriro.paimai.event.EmptyEvent;
import com.garriro.paimai.interfaces.ITitle;
import com.garriro.paimai.util.L;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseFragment extends Fragment implements ITitle {

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement ITitle, or this cast throws ClassCastException; every
        // title method below delegates to it, so none of them can work before attach.
        ititle = (ITitle) activity;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isDebug)
            L.e(name + "==onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; EventBus throws on a second register of the same
        // object, so these two calls must stay together.
        EventBus.getDefault().register(this);
        if (isDebug)
            L.e(name + "==onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if (isDebug)
            L.e(name + "==onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isDebug)
            L.e(name + "==onStop");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isDebug)
            L.e(name + "==onDestroyView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDebug)
            L.e(name + "==onCreate");

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isDebug)
            L.e(name + "==onHiddenChanged");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    ITitle ititle;

    @Override
    public void setBTitle(String title) {
        ititle.setBTitle(title);
    }

    @Override
    public void setIcon(int icon) {
        ititle.setIcon(icon);
    }

    @Override
    public View setRightTxt(String title) {
        return ititle.setRightTxt(title);
    }

    @Override
    public void show() {
        ititle.show();
    }

    @Override
    public void hide() {
        ititle.hide();
    }


    public void setIconTitle(String title, int icon) {
        setBTitle(title);
        setIcon(icon);
    }

    @Subscribe
    public void onEvent(EmptyEvent emptyEvent) {
    }

    /**
     * Used only as the prefix of the debug log lines.
     */
    String name = getClass().getName();
    boolean isDebug = false;

}
