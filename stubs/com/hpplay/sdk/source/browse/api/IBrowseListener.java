// Stand-in for the casting SDK's discovery callback (outside code, not served).
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {

    /** @param status -1 when the app's sign-in is refused, 1 with the receivers found */
    void onBrowse(int status, List<LelinkServiceInfo> list);
}
