/*
 * Declares no methods; IDAL returns it from getKeyBoard.
 */
package com.pax.dal;

public interface IKeyBoard {}
