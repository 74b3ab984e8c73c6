/*
 * Passes results to JavaScript in a WebView. Each reply is turned into text, escaped for a
 * double-quoted JavaScript literal and passed to the handler stored under the action name in
 * window.androidBridge.messageHandlers. sendSimpleResult and sendError build small JSON objects
 * and hand them to sendResult, which posts the call to the UI thread.
 */
package com.renlalin.vpnsdk;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class JSResponder {

    private Activity activity;
    private WebView webView;

    public JSResponder(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Escapes only the characters that would end or break a double-quoted JavaScript string. For
     * example, a"b\ becomes a\"b\\ and a newline becomes the two characters \n. All other
     * characters pass through unchanged.
     */
    String EscapeJavaScriptFunctionParameter(String input) {
        char[] chars = input.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public void sendResult(String actionName, Object object) {
        if (actionName == null)
            return;
        // For action "login" and object {"result":"ok"} this builds
        // window.androidBridge.messageHandlers['login']("{\"result\":\"ok\"}"), so the handler
        // receives the JSON as a string.
        final String js = "window.androidBridge.messageHandlers['"+actionName+"']" + "(\""  + EscapeJavaScriptFunctionParameter(object.toString()) + "\")";
        // WebView calls must run on the UI thread, so callers on any thread are served. The
        // callback is null, so the script's return value is dropped.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });

    }

    public void sendSimpleResult(String actionName, String result) {
        JSONObject object = new JSONObject();
        try {
            object.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResult(actionName, object);
    }

    public void sendError(String actionName, String message, String errorCode) {
        JSONObject object = new JSONObject();
        try {
            object.put("message", message);
            object.put("code", errorCode);
            object.put("result", "error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResult(actionName, object);
    }

}
