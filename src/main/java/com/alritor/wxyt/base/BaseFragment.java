/*
 * Shared Fragment base where subclasses supply a layout id and an initViews hook. onCreateView
 * inflates the layout. onViewCreated binds the subclass's @BindView fields to that view and then
 * calls initViews. onDestroyView releases the bindings, so bound fields are valid only between
 * those two callbacks.
 */
package com.alritor.wxyt.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Desc: 封装共同逻辑
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onViewCreated and used in onDestroyView, so it stays null until a view has been
     * created.
     */
    private Unbinder unbinder;

    /**
     * 代替onCreateView方法
     */
    protected abstract int getLayoutId();

    /**
     * 代替onViewCreated方法
     */
    protected abstract void initViews();

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * getActivity must be non-null here, so this should be called only while the fragment is
     * attached.
     */
    public void showToastOnUiThread(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(msg);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of 0 falls back to Fragment's default view creation. Passing false keeps the
        // inflater from adding the view to container itself.
        if (getLayoutId() != 0) {
            return inflater.inflate(getLayoutId(), container, false);
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 释放ButterKnife
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding comes before initViews so the hook can use bound views.
        super.onViewCreated(view, savedInstanceState);
        // 替代findViewById
        unbinder = ButterKnife.bind(this, view);
        // 代替onViewCreated方法
        initViews();
    }

}
