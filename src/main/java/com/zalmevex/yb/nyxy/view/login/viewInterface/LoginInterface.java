/*
 * Declares the view callbacks a login screen implements: success with the user code and password,
 * and an error display.
 */
package com.zalmevex.yb.nyxy.view.login.viewInterface;

import com.github.telbelix.contract.ViewContract;

public interface LoginInterface  extends ViewContract {

    public interface ViewInterface extends ViewContract.ActivityHost{
        public void loginSuccess(String userCode,String userPassword) ;
        public void showError(String error,String msg);
    }
}
