/*
 * Builds one text message: the event name first, then each field prefixed by '|'. For example, new
 * MessageBuilder("scan").appendInt(5).appendText(null).build() gives "scan|5|%".
 */
package dk.alnolin.cubb.unity;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;

class MessageBuilder {
    private final StringBuilder builder;

    public MessageBuilder(String event) {
        builder = new StringBuilder(event);
    }

    @NonNull
    public MessageBuilder appendBytes(@Nullable byte[] data) {
        // Base64 output contains neither '|' nor '%', so a null (written "%") stays distinct from
        // an empty array, which gives an empty field.
        builder.append('|').append((data == null) ? "%" : Base64.encodeToString(data, Base64.NO_WRAP));
        return this;
    }

    @NonNull
    public MessageBuilder appendString(@NonNull String data) {
        builder.append('|').append(data);
        return this;
    }

    @NonNull
    public MessageBuilder appendInt(int data) {
        builder.append('|').append(Integer.toString(data));
        return this;
    }

    private static final Charset utf8 = Charset.forName("UTF-8");

    @NonNull
    public MessageBuilder appendText(@Nullable String data) {
        appendBytes(data == null ? null : data.getBytes(utf8));
        return this;
    }

    public String build() {
        return builder.toString();
    }
}
