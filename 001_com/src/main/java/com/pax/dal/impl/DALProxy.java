/*
 * Hands out the shared Dal singleton, rebinding it to this proxy's context on each getDal call.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.proxy.IDALProxy;

public class DALProxy implements IDALProxy {

	private Context context;
	
	public DALProxy(Context context){
		
		this.context = context;
		
	}

	public IDAL getDal() {
		
		return Dal.getInstance(context);
		
	}

}
