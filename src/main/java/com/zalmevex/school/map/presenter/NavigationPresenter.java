/*
 * Holds the route being planned and keeps each user's recent routes as a JSON array in private
 * shared preferences. init sets the current route to a new empty NavigationBean. addHistory reads
 * the stored array and appends the current route unless an equal route is already there. It keeps
 * at most five entries by dropping the oldest, then writes the array back. getHistory reads the
 * same key and hands the list to the view.
 */
package com.zalmevex.school.map.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.viewInterface.NavigationInterface;

import java.util.List;

/**
 * 导航界面
 */
public class NavigationPresenter extends BasePresenter<NavigationInterface> {
    private NavigationBean navigationBean;

    public NavigationPresenter(NavigationInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {
        navigationBean = new NavigationBean();
    }

    public NavigationBean getNavigationBean() {
        return navigationBean;
    }

    public void setNavigationBean(NavigationBean navigationBean) {
        this.navigationBean = navigationBean;
    }

    public void addHistory(String usercode) {
        SharedPreferences preferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing key reads as an empty array, so the first save starts a new history for that
        // user code.
        JSONArray routes = JSON.parseArray(preferences.getString("NavigationBeanHistory" + usercode, "[]"));
        boolean hasBeen = false;
        for (int i = 0; i < routes.size(); i++) {
            NavigationBean route = routes.getObject(i, NavigationBean.class);
            // The same start and end (LocationBean.equals) is the same route.
            if (route.equals(navigationBean))
                hasBeen = true;
        }
        // Example: with five stored routes and a new one, index 0 (the oldest) is removed and the
        // new route is appended, which leaves five. A duplicate route leaves the list and its
        // order unchanged.
        if (routes.size() >= 5 && !hasBeen)
            routes.remove(0);
        if (!hasBeen)
            routes.add(navigationBean);
        String history = routes.toJSONString();
        preferences.edit().putString("NavigationBeanHistory" + usercode, history).apply();
    }


    public void getHistory(String usercode) {
        SharedPreferences preferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String history = preferences.getString("NavigationBeanHistory" + usercode, "[]");
        List<NavigationBean> routes = JSON.parseObject(history, new TypeReference<List<NavigationBean>>() {
        });
        getView().setHistory(routes);
    }
}
