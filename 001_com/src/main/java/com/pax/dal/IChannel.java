/*
 * Switches a channel on or off; enable and disable throw ChannelException.
 */
package com.pax.dal;

import com.pax.dal.exceptions.ChannelException;

public interface IChannel {
    void enable() throws ChannelException;

    boolean isEnabled();

    void disable() throws ChannelException;
}
