/*
 * Base activity that binds itself to a presenter. onCreate asks PresenterFactory for one unless a
 * presenter is already set, attachPresenter checks its types and calls attach(this), and onDestroy
 * detaches it. The activity also serves as its own Context.
 */
package com.renvozo.business.ads.core.basemvp.view;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.util.ActivityUtils;
import com.renvozo.business.ads.core.utils.PresenterFactory;

import mvp.BasePresenter;
import mvp.IMvpPresenter;
import mvpview.IMvpView;

public class AbsMvpActivity<T extends BasePresenter & IMvpPresenter, U extends IMvpPresenter> extends AppCompatActivity implements IMvpView<U> {
    protected U presenter;

    @Override
    public boolean isContextValid() {
        return ActivityUtils.isActivityValid(this);
    }

    /**
     * Throws RuntimeException unless data is non-null and is both a BasePresenter and an
     * IMvpPresenter; the cast to U is unchecked.
     */
    protected void attachPresenter(Object data) {
        if (data == null) {
            throw new RuntimeException("presenter is null");
        }
        if (data instanceof BasePresenter == false) {
            throw new RuntimeException("presenter 实例需要继承 AbsMvpPresenter");
        }
        if (data instanceof IMvpPresenter == false) {
            throw new RuntimeException("presenter 实例需要实现 IMvpPresenter");
        }
        presenter = (U) data;
        ((BasePresenter) presenter).attach(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A presenter already assigned at this point is kept, and the factory is skipped.
        if (presenter != null) {
            return;
        }
        // A non-null factory result that is not a BasePresenter fails at this cast before
        // attachPresenter's own checks; a null result reaches the "presenter is null" check.
        attachPresenter((BasePresenter) PresenterFactory.create(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            ((BasePresenter) presenter).detach();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
