/*
 * Declares no methods; IDAL returns it from getIDReader.
 */
package com.pax.dal;

public interface IIDReader {}
