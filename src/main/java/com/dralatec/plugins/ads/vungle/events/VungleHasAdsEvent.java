/*
 * An event type with no data of its own, used to signal that ads are available. The no-argument
 * constructor passes a null sender to the DralatecEvent base.
 */
package com.dralatec.plugins.ads.vungle.events;

import com.dralatec.events.DralatecEvent;

public class VungleHasAdsEvent extends DralatecEvent {
    public VungleHasAdsEvent() {
        this(null);
    }

    public VungleHasAdsEvent(Object sender) {
        super(sender);
    }
}
