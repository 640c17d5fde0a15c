/*
 * init takes a Context and two ints, and formats toggle by an int attribute. decode maps image
 * bytes to a DecodeResult.
 */
package com.pax.dal;

import android.content.Context;
import com.pax.dal.entity.DecodeResult;

public interface IScanCodec {
    void init(Context context, int left, int right);

    void disableFormat(int nAttribute);

    void enableFormat(int nAttribute);

    DecodeResult decode(byte[] imgData);

    void release();
}
