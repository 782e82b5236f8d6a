/*
 * Runs an in-app payment through the payment SDK in two stages. execute loads the app id, merchant
 * id and key from resources, registers the SDK, and getPrepayID posts a signed XML order to the
 * payment service while a progress dialog shows. The reply arrives in onServerRequestSuccess or
 * onServerRequestFailed. A prepay_id in the XML reply is turned into a signed PayReq and handed to
 * the SDK. A failed request or a missing prepay_id closes the dialog and calls
 * Customize.fromAppMessage(0) in the main web view. The price and order id are kept in fields
 * between execute and building the order.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins.WeiXin;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequest;
import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequestDelegate;
import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.normera.snapp.ar.jilin.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class WeiXinPayPlugin extends CordovaPlugin implements ServerRequestDelegate {

    private final String TAG = "WeiXinPayPlugin";

    private int connectionTimeout = 10000;

    /**
     * Created anew by initPayment on every startPayment.
     */
    private IWXAPI msgApi;

    private int price;
    private int orderId;
    private String title;
    private String description;

    private ProgressDialog dialog;

    /**
     * Static fields, overwritten by each initPayment and read by the signing and request builders.
     */
    public static String appId;
    public static String mchId;
    public static String appKey;


    public WeiXinPayPlugin() {

    }


    /**
     * Expects [price, orderId, title, description], with price and orderId as numeric strings:
     * "100" becomes total_fee "100". A non-numeric string throws NumberFormatException out of
     * execute. If the payment app is not installed, only a log line is written. No branch answers
     * the callback context.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "Enter");

        if (action.equals("startPayment")) {
            // Must run first, because msgApi is used on the next line.
            initPayment();
            if(msgApi.isWXAppInstalled()){
                Log.i(TAG, "startPayment");
                if (args != null && args.length() > 0) {
                    price = Integer.parseInt(args.getString(0));
                    orderId = Integer.parseInt(args.getString(1));
                    title = args.getString(2);
                    description = args.getString(3);

                    getPrepayID();
                }
            }else{
                Log.i(TAG, "not installed");
            }

            return true;
        }

        return false;
    }

    public void initPayment(){

        Context context = cordova.getActivity().getBaseContext();
        appId = context.getString(R.string.weixin_pay_app_id);
        mchId = context.getString(R.string.weixin_pay_mch_id);
        appKey = context.getString(R.string.weixin_pay_app_key);

        msgApi = WXAPIFactory.createWXAPI(context, appId);

        msgApi.registerApp(appId);
    }



    private void getPrepayID(){
        // The dialog is created on the UI thread. The order request is sent without waiting for it
        // to appear.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Context context = cordova.getActivity().getBaseContext();
                dialog = ProgressDialog.show(cordova.getActivity(), context.getString(R.string.weixin_app_tip), context.getString(R.string.weixin_getting_prepayid));
            }
        });


        String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
        // The body is the signed parameter map written as XML with sorted keys.
        String entity = toXml(genProductArgs());

        Log.i(TAG, entity);

        // The "getPrepayID" label is what both callbacks check before acting.
        ServerRequest request = new ServerRequest(this, "getPrepayID");
        request.performPostCall(url, connectionTimeout, entity);
    }

    private void dismissDialog(){
        // Nothing to close if the dialog was never created. The dismiss itself runs on the UI
        // thread.
        if(dialog != null){
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    private void onPaymentFail(){
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Tells the page that payment failed by running JavaScript in
                // MainActivity.activity on the UI thread.
                MainActivity.activity.loadUrl("javascript:Customize.fromAppMessage(0)");
            }
        });
    }

    @Override
    public void onServerRequestFailed(String requestType) {
        Log.i(TAG, "onServerRequestFailed");

        // Only the order request is handled. On failure the dialog is closed and the page is
        // notified.
        if(requestType == "getPrepayID"){
            dismissDialog();
            onPaymentFail();
        }

    }

    @Override
    public void onServerRequestSuccess(String result, String requestType) {
        Log.i(TAG, "onServerRequestSuccess");

        if(requestType == "getPrepayID"){
            dismissDialog();

            // decodeXml returns null on a parse error, so both a bad reply and a reply without
            // prepay_id take the failure path.
            Map<String,Object> map = decodeXml(result);
            Object prepay_id = map == null ? null : map.get("prepay_id");

            if(prepay_id == null){
                onPaymentFail();
            }else{
                PayReq req = genPayReq(prepay_id.toString());
                sendPayReq(req);
            }

        }

    }


    /**
     * Sorts the keys through a TreeMap, joins them as key=value&, appends key= plus appKey, and
     * uppercases the MD5 digest string. For example, {b=2, a=1} is hashed as "a=1&b=2&key="
     * followed by appKey.
     */
    private String genPackageSign(HashMap<String, Object> param){
        StringBuilder sb = new StringBuilder();

        TreeMap<String, Object> treeMap = new TreeMap(param);
        Set<String> keys = treeMap.keySet();
        for(String key : keys){
            sb.append(key).append('=');
            sb.append(param.get(key)).append('&');
        }
        sb.append("key=").append(appKey);
        String packageSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();

        return packageSign;
    }

    /**
     * Writes one flat element per key in sorted order, without escaping the values: {a=1} becomes
     * "<xml><a>1</a></xml>".
     */
    private String toXml(HashMap<String, Object> map){
        StringBuilder sb = new StringBuilder();
        sb.append("<xml>");

        TreeMap<String, Object> treeMap = new TreeMap(map);
        Set<String> keys = treeMap.keySet();
        for(String key : keys){
            sb.append("<" + key + ">");
            sb.append(map.get(key));
            sb.append("</" + key + ">");
        }

        sb.append("</xml>");
        return sb.toString();
    }


    /**
     * Reads a flat reply. Each start tag other than the root "xml" maps to its text via nextText,
     * and a repeated name keeps its last value. nextText throws on an element with child tags,
     * which leads to the catch and a null result.
     */
    private HashMap<String, Object> decodeXml(String content) {

        try {
            HashMap<String, Object> xml = new HashMap<String, Object>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                String nodeName = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:

                        if (!"xml".equals(nodeName)) {
                            xml.put(nodeName, parser.nextText());
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = parser.next();
            }

            return xml;
        } catch (Exception e) {
            Log.i("orion", e.toString());
        }
        return null;

    }

    /**
     * Hashes a random int from 0 to 9999, so at most 10,000 distinct nonces exist.
     */
    private String genNonceStr() {
        Random random = new Random();
        return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
    }

    /**
     * Whole seconds since the epoch.
     */
    private long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * sign is added after the other fields, so it is not part of its own signature. Any exception
     * makes the method return null.
     */
    private HashMap<String, Object> genProductArgs(){
        HashMap<String, Object> orderParams = new HashMap<String, Object>();

        try{

            orderParams.put("appid", appId);
            orderParams.put("body", "weixin");
            orderParams.put("mch_id", mchId);
            orderParams.put("nonce_str", genNonceStr());
            orderParams.put("notify_url", cordova.getActivity().getString(R.string.baseURL) + "commerce_wxpay/notify");
            orderParams.put("out_trade_no", orderId);
            orderParams.put("spbill_create_ip", "127.0.0.1");
            orderParams.put("total_fee", "" + price);
            orderParams.put("trade_type", "APP");

            String sign = genPackageSign(orderParams);
            orderParams.put("sign", sign);

        } catch (Exception e){
            Log.i(TAG, "genProductArgs fail, ex = " + e.getMessage());
            orderParams = null;
        }

        return orderParams;
    }

    /**
     * Signs with a fresh nonce and timestamp under lowercase keys (appid, noncestr, package,
     * partnerid, prepayid, timestamp), using the same genPackageSign as the order.
     */
    private PayReq genPayReq(String prepay_id) {
        PayReq req = new PayReq();

        req.appId			= appId;
        req.partnerId		= mchId;
        req.prepayId		= prepay_id;
        req.packageValue	= "Sign=WXPay";
        req.nonceStr		= genNonceStr();
        req.timeStamp		= String.valueOf(genTimeStamp());

        HashMap<String, Object> signParams = new HashMap<String, Object>();
        signParams.put("appid", req.appId);
        signParams.put("noncestr", req.nonceStr);
        signParams.put("package", req.packageValue);
        signParams.put("partnerid", req.partnerId);
        signParams.put("prepayid", req.prepayId);
        signParams.put("timestamp", req.timeStamp);
        req.sign = genPackageSign(signParams);

        return req;
    }

    private void sendPayReq(PayReq req) {
        Log.i(TAG, "sendPayReq: " + req.toString());

        // Registers the app id again before handing the request to the SDK.
        msgApi.registerApp(appId);
        msgApi.sendReq(req);
    }
}
