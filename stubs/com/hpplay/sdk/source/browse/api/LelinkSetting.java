// Stand-in for the casting SDK's app credentials (outside code, not served).
package com.hpplay.sdk.source.browse.api;

public class LelinkSetting {
    final String appId;
    final String appSecret;

    private LelinkSetting(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public static class LelinkSettingBuilder {
        private final String appId;
        private final String appSecret;

        public LelinkSettingBuilder(String appId, String appSecret) {
            this.appId = appId;
            this.appSecret = appSecret;
        }

        public LelinkSetting build() {
            return new LelinkSetting(appId, appSecret);
        }
    }
}
