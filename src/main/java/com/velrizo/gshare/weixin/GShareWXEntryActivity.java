/*
 * Receives WeChat SDK callbacks after a share, forwards send-message responses to the rest of the
 * app as a local broadcast, then closes itself. onCreate builds the API handle from the
 * WECHAT_APP_ID manifest meta-data and passes the launching intent to handleIntent, which calls
 * back into onResp. onNewIntent does the same for intents delivered to an instance that already
 * exists.
 */
package com.velrizo.gshare.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velrizo.gshare.util.GShareUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class GShareWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set only in onCreate and reused by onNewIntent, which relies on onCreate having run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strWXAppID = GShareUtils.getMetaData(this, "WECHAT_APP_ID");
        api = WXAPIFactory.createWXAPI(this, strWXAppID, true);
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent before the SDK parses it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
    @Override
    public void onReq (BaseReq baseReq) {}
    @Override
    public void onResp (BaseResp baseResp) {
        String result = "";

        // A null response closes the activity without broadcasting anything.
        if (baseResp == null) {
            finish();
            return;
        }

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "发送被拒绝";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "发送取消";
                break;
            case BaseResp.ErrCode.ERR_OK:
                break;
            default:
                result = "发送返回";
                break;
        }
        // 分享结果（成功、取消、失败）都交给 GShareWXEngine
        int type = baseResp.getType();
        // Other response types are dropped; receivers must tell the outcome apart by errCode, for
        // example ERR_OK for success.
        if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Intent intent = new Intent("com.velrizo.gshare.sharecallbackfromwxentryactivity");
            intent.putExtra("respType", type);
            intent.putExtra("transaction", baseResp.transaction);
            intent.putExtra("errCode", baseResp.errCode);
            intent.putExtra("errStr", baseResp.errStr);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.sendBroadcast(intent);
        }
        // Every non-null path ends here, so the activity never stays on screen.
        finish();
    }
}
