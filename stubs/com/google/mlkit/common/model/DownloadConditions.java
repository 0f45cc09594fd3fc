package com.google.mlkit.common.model;

/** Stand-in for the ML library's model download conditions: Builder.requireWifi() asks for Wi-Fi. */
public class DownloadConditions {
    private final boolean wifiRequired;

    DownloadConditions(boolean wifiRequired) { this.wifiRequired = wifiRequired; }

    public boolean isWifiRequired() { return wifiRequired; }

    public static class Builder {
        private boolean wifiRequired;
        public Builder requireWifi() { wifiRequired = true; return this; }
        public DownloadConditions build() { return new DownloadConditions(wifiRequired); }
    }
}
