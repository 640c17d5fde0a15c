/*
 * Declares a single call that returns an IDAL.
 */
package com.pax.dal.proxy;

import com.pax.dal.IDAL;

public interface IDALProxy {
    IDAL getDal();
}
