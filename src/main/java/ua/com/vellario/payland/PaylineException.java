/*
 * An exception that pairs a numeric code with a fallback text and, if given, a string resource.
 * getMessage resolves the resource through Terminal's context each time it is called, so the text
 * shown is the current locale's string, or the raw message when there is no resource or no
 * context.
 */
package ua.com.vellario.payland;

import android.content.Context;

/**
 * Error of a terminal operation. A positive code comes from the server, zero or negative is a
 * client-side error (see AbstractActivity.showException).
 */
public class PaylineException extends Exception {
    private int code;
    /**
     * Android resource ids are never 0, so 0 means that no resource was given.
     */
    private int messageId = 0;

    public PaylineException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * messageId is a string resource shown instead of the message when a context is at hand.
     */
    public PaylineException(int code, int messageId, String message) {
        super(message);
        this.code = code;
        this.messageId = messageId;
    }

    public int getCode() {
        return code;
    }

    /**
     * The text the dialogs show: the localized string of messageId when one was given and
     * Terminal has a context, else the message.
     */
    @Override
    public String getMessage() {
        Context context = Terminal.getInstance().getContext();
        if (0 != messageId && null != context) {
            // If the lookup fails, for example because the id is unknown, the exception is ignored
            // and the raw message is returned.
            try {
                return context.getString(messageId);
            } catch (Exception ignored) {
            }
        }
        return super.getMessage();
    }
}
