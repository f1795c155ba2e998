/*
 * Holds an optional set of MIME headers, created on first need and dropped when emptied, and
 * reports whether each edit changed them. setContentTransferEncoding adjusts just that one header;
 * replaceHeaders swaps the whole set. The boolean results let callers tell whether anything was
 * modified.
 */
package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

class MimeHeaderHolder {

    /**
     * Null means no headers at all; both mutators may create or discard this object.
     */
    private InternetHeaders headers;

    InternetHeaders getHeaders() {
        return headers;
    }

    /**
     * A single existing value that differs only in case counts as unchanged: with "base64"
     * present, passing "BASE64" returns false, yet the header is still rewritten in the new case.
     * Several existing values always report a change, because setHeader collapses them to one.
     */
    boolean setContentTransferEncoding(String contentTransferEncoding) {
        boolean hasChanged = false;
        if (headers != null) {
            String[] existingCTEs = headers.getHeader("Content-Transfer-Encoding");
            if (existingCTEs == null) {
                if (contentTransferEncoding != null) {
                    headers.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                    hasChanged = true;
                }
            } else if (existingCTEs.length == 1) {
                if (contentTransferEncoding != null) {
                    if (!contentTransferEncoding.equalsIgnoreCase(existingCTEs[0])) {
                        hasChanged = true;
                    }
                    headers.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                } else {
                    headers.removeHeader("Content-Transfer-Encoding");
                    hasChanged = true;
                }
            } else {
                hasChanged = true;
                if (contentTransferEncoding != null) {
                    headers.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                } else {
                    headers.removeHeader("Content-Transfer-Encoding");
                }
            }
        } else if (contentTransferEncoding != null) {
            headers = new InternetHeaders();
            headers.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * A non-empty array always returns true, even if identical to the current headers; a null or
     * empty array clears the headers and returns true only if some existed.
     */
    boolean replaceHeaders(Header[] newHeaders) {
        boolean hasChanged = false;
        if (newHeaders != null && newHeaders.length > 0) {
            headers = new InternetHeaders();
            for (int i = 0; i < newHeaders.length; i++) {
                // addHeader keeps duplicates and array order, so repeated header names survive the
                // copy.
                headers.addHeader(newHeaders[i].getName(), newHeaders[i].getValue());
            }
            return true; // new headers are not compared with the old ones
        } else if (headers != null) {
            hasChanged = true;
            headers = null;
        }

        return hasChanged;
    }

}
