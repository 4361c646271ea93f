/*
 * An exception that carries an API error code, with the captcha and redirect details that go with
 * it.
 */
package dev.garsator.music.API;

/**
 * An error answered by the API (errorCode as sent), or code 0 when there was no usable answer.
 */
public class VKError extends Exception {
    public int errorCode;
    public String captcha_img;
    public String captcha_sid;
    public String redirect_uri;

    public VKError(int errorCode) {
        // For example, code 6 gives the message "VKError 6".
        super("VKError " + errorCode);
        this.errorCode = errorCode;
    }
}
