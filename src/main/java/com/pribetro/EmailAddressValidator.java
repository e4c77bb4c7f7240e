/*
 * Checks text in an AutoCompleteTextView as e-mail: the text is accepted if any RFC 822 token in
 * it has an address that passes a simple shape check, and fixText replaces rejected text with an
 * empty string.
 */
package com.pribetro;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView;

public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }

    @Override
    public boolean isValid(CharSequence text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        for (Rfc822Token token : tokens) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address) && isValidAddress(address)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isValidAddress(String text) {
        final int len = text.length();
        int start = text.indexOf('@');
        if (start > 0 && (text.indexOf('@', start + 1) == -1)) {
            int dotPos = text.indexOf('.', start + 1);
            if (dotPos > start + 1 && dotPos <= text.lastIndexOf('.') &&
                    text.lastIndexOf('.') < len - 1) {
                return true;
            }
        }
        return false;
     }

    public static boolean isValidAddress(String text, String domain) {
        // The domain check is a plain suffix match on the whole address.
        return isValidAddress(text) && text.endsWith(domain);
    }
}
