// Stand-in for the casting SDK's danmaku item (outside code, not served).
package com.hpplay.sdk.source.bean;

public class DanmakuBean {
    private String content;
    private String fontColor;
    private int displayTime;
    private int fontSize;

    public void setContent(String content) {
        this.content = content;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public String toString() {
        return "\"" + content + "\" color " + fontColor + " size " + fontSize + " for " + displayTime;
    }
}
