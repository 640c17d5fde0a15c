/*
 * Pops the cash drawer through BaseSystemManager. open returns 0 on success and -1 if cashBoxPopup
 * throws a BaseSystemException.
 */
package com.pax.dal.impl;

import com.pax.api.BaseSystemException;
import com.pax.api.BaseSystemManager;
import com.pax.dal.ICashDrawer;

class CashDrawerImpl implements ICashDrawer {

    private static CashDrawerImpl instance;

    private CashDrawerImpl(){
    }

    public static synchronized CashDrawerImpl getInstance(){
        if(instance == null){
            instance = new CashDrawerImpl();
        }
        return instance;
    }

    @Override
    public int open() {
        try {
            BaseSystemManager.getInstance().cashBoxPopup();
        } catch (BaseSystemException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

}
