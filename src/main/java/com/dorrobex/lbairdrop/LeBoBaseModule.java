/*
 * Base module holding the LeLink player and service manager; both fields are assigned in the
 * subclass constructors, not here.
 */
package com.dorrobex.lbairdrop;

import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.browse.api.ILelinkServiceManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

public class LeBoBaseModule extends UZModule {
    LelinkPlayer leLinkPlayer;
    ILelinkServiceManager lelinkServiceManager;
    public LeBoBaseModule(UZWebView webView) {
        super(webView);
    }
}
