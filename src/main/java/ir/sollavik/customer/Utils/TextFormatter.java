/*
 * Replaces each ASCII digit with its Extended Arabic-Indic counterpart and copies every other
 * character unchanged; null gives an empty string.
 */
package ir.sollavik.customer.Utils;

/**
 * Shows the digits of a text in Persian.
 */
public class TextFormatter {

    public String format(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Adding the digit's offset to U+06F0 keeps the order, so '7' becomes U+06F7.
            builder.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return builder.toString();
    }
}
