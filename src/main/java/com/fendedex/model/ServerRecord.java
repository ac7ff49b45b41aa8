/*
 * Holds one record from the server; toString joins its fields with "|" but leaves out tag.
 */
package com.fendedex.model;

import android.text.TextUtils;

final class ServerRecord {
    public int type;
    public int count;
    public String title;
    public String summary;
    public String detail;
    public String tag;
    public long   updatedAt;

    @Override
    public final String toString() {
        return TextUtils.join("|", new Object[] { type, count, title, summary, detail, updatedAt });
    }
}
