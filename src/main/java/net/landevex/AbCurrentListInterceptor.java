/*
 * Reads the comma-separated test ids from the Ab-Current-List response header and passes them to
 * ABTestingManager as joined tests. The request is forwarded first, and the response is returned
 * unchanged whether or not parsing succeeds.
 */
package net.landevex;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.renvozo.library.application.BaseApplication;

import java.io.IOException;

import abtest.ABTestingManager;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AbCurrentListInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        try {
            if (response != null) {
                String abCurrentList = response.header("Ab-Current-List");
                if (!TextUtils.isEmpty(abCurrentList)) {
                    // Each part must be a plain integer: "3,17" marks 3 and 17, but "3, 17" throws
                    // on the space, so the catch skips the update entirely and no partial list is
                    // sent.
                    String[] sArray = abCurrentList.split(",");
                    SparseBooleanArray joinedTests = new SparseBooleanArray();
                    for (int i = 0 ; i < sArray.length ; i++) {
                        joinedTests.append(Integer.parseInt(sArray[i]), true);
                    }
                    ABTestingManager.updateJoinedTests(BaseApplication
                            .getApplication()
                            .getApplicationContext(), joinedTests);
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return response;
    }
}
