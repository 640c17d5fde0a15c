package com.pax.dal.impl;

import com.pax.dal.IKeyBoard;

/**
 * The terminal's keyboard. IKeyBoard has no calls yet, so this is only the singleton Dal hands out.
 */
class KeyBoardImpl implements IKeyBoard {
    private static KeyBoardImpl instance;

    private KeyBoardImpl() {
    }

    public synchronized static KeyBoardImpl getInstance() {
        if (instance == null) {
            instance = new KeyBoardImpl();
        }
        return instance;
    }
}
