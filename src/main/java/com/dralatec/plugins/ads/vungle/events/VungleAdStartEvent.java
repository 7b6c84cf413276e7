/*
 * An event type with no data of its own, used to signal an ad start. The no-argument constructor
 * passes a null sender to the DralatecEvent base.
 */
package com.dralatec.plugins.ads.vungle.events;

import com.dralatec.events.DralatecEvent;

public class VungleAdStartEvent extends DralatecEvent {
    public VungleAdStartEvent() {
        this(null);
    }

    public VungleAdStartEvent(Object sender) {
        super(sender);
    }
}
