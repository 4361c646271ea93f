// Stand-in for Answers' ShareEvent (not served): a share event with method, type and attributes.
package com.crashlytics.android.answers;

public class ShareEvent extends CustomEvent {
    public ShareEvent() {
        super("Share");
    }

    public ShareEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public ShareEvent putContentType(String type) {
        attributes.put("contentType", type);
        return this;
    }

    @Override
    public ShareEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
