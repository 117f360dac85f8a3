/*
 * A presenter for a NearByInterface view. Its init and requestData do nothing, and it keeps no
 * state of its own.
 */
package com.zalmevex.school.map.presenter;

import android.content.Intent;

import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.school.map.viewInterface.NearByInterface;

public class NearByPresenter extends BasePresenter<NearByInterface> {
    public NearByPresenter(NearByInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    public void requestData() {
    }
}
