// Stand-in for the app host's WeChat Pay result screen (a billing service, not rebuilt here): it
// always answers unpaid, finishing with RESULT_CANCELED.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
