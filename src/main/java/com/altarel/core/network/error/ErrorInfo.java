package com.altarel.core.network.error;

import android.content.Context;

public interface ErrorInfo {
    /**
     * ErrorManager uses the result only with six or more entries: log, message, three button
     * labels, remove tag.
     */
    String[] getErrorInfo(Context context, int nError);
    /**
     * 사용자 인자를 포함한 에러 정보를 리턴
     */
    String[] getErrorInfo(Context context, Object... args);
}
