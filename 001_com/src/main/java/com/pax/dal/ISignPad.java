/*
 * Declares no methods, so implementers add nothing beyond the type.
 */
package com.pax.dal;

public interface ISignPad {}
