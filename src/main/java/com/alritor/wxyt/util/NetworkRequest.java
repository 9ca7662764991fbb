package com.alritor.wxyt.util;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkRequest {

    public interface ResultCallback {
        /**
         * 结果回调
         */
        void onResult(String result);

        /**
         * err errCode
         *
         * @param errCode 错误码
         */
        void onError(int errCode);
    }

    public static void request(final String address, String key, String word, final ResultCallback resultCallback) {
        int timeOutConnection = 5000;
        int timeOutSocket = 5000;
        HttpResponse response;
        HttpGet request = new HttpGet(address);
        HttpClient client = (address.startsWith("https")) ? HttpClientFactory.createSslClient() : new DefaultHttpClient();
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOutConnection);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeOutSocket);
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                String entity = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
                if (TextUtils.isEmpty(entity)) {
                    resultCallback.onError(43);
                    return;
                }
                JSONObject jsonObj = new JSONObject(entity);
                if (!jsonObj.isNull("error")) {
                    switch (jsonObj.getInt("error")) {
                        case 0:
                            break;
                        case 1:
                            String d = jsonObj.getString("data");
                            String content = CryptoUtil.decryptFromBase64(key + word, d);
                            JSONObject jsonObj2 = new JSONObject(content);
                            JSONArray urls = jsonObj2.getJSONArray("url");
                            int okCount = 0;
                            List<String> results = new ArrayList<>();
                            for (int i = 0; i < urls.length(); i++) {
                                String subUrl = urls.getString(i);
                                HttpGet subRequest = new HttpGet(subUrl);
                                HttpClient client2 = (subUrl.startsWith("https")) ? HttpClientFactory.createSslClient() : new DefaultHttpClient();
                                client2.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOutConnection);
                                client2.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeOutSocket);
                                HttpResponse response2;
                                response2 = client2.execute(subRequest);
                                if (response2.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    okCount++;
                                    results.add(EntityUtils.toString(response2.getEntity(), "UTF-8").trim());
                                    if (okCount == urls.length()) {
                                        List<BasicNameValuePair> shuju = new ArrayList<>();
                                        Map<String, String> map = new HashMap<>();
                                        map.put("net", "two");
                                        map.put("size", String.valueOf(results.size()));
                                        for (int i2 = 0; i2 < results.size(); i2++) {
                                            map.put("param" + i2, results.get(i2));
                                        }
                                        for (Map.Entry<String, String> item : map.entrySet()) {
                                            shuju.add(new BasicNameValuePair(item.getKey(), item.getValue()));
                                        }
                                        HttpPost httpPost = new HttpPost(address);
                                        httpPost.setEntity(new UrlEncodedFormEntity(shuju, "UTF-8"));
                                        HttpResponse response3;
                                        HttpClient client3 = address.startsWith("https") ? HttpClientFactory.createSslClient() :
                                                new DefaultHttpClient();
                                        response3 = client3.execute(httpPost);
                                        if (response3.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                                            String jsonObjStr = EntityUtils.toString(response3.getEntity(), "UTF-8");
                                            JSONObject jsonObj3 = new JSONObject(jsonObjStr);
                                            if (!jsonObj3.isNull("error")) {
                                                switch (jsonObj3.getInt("error")) {
                                                    case 2:
                                                        decryptResponse(jsonObj3, resultCallback);
                                                        return;
                                                    case 3:
                                                        handleData(address, jsonObj3, key, word, resultCallback);
                                                        return;
                                                }
                                            }
                                            resultCallback.onResult(jsonObjStr);
                                        } else {
                                            resultCallback.onError(99);
                                        }
                                    }
                                } else {
                                    resultCallback.onError(103);
                                    return;
                                }
                            }
                            if (urls.length() == 0) {
                                resultCallback.onError(103);
                            }
                            return;
                        case 2:
                            decryptResponse(jsonObj, resultCallback);
                            return;
                        case 3:
                            handleData(address, jsonObj, key, word, resultCallback);
                            return;
                        default:
                            if (jsonObj.getInt("error") > 200 && jsonObj.getInt("error") < 300) {
                                decryptResponseWithKey(jsonObj, resultCallback, jsonObj.getInt("error"));
                                return;
                            }
                            resultCallback.onError(92);
                            return;
                    }

                } else if (TextUtils.isEmpty(entity)) {
                    resultCallback.onError(98);
                    return;
                }
                resultCallback.onResult(entity);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        resultCallback.onError(110);
    }

    private static void handleData(final String address, JSONObject jsonObj, String key, String word, final ResultCallback resultCallback) {
        try {
            String d = jsonObj.getString("data");
            String content = CryptoUtil.decryptFromBase64(key + word, d);
            JSONObject jSonObject2 = new JSONObject(content);
            String url = jSonObject2.getString("url");
            JSONArray order = jSonObject2.getJSONArray("order");
            String pre1 = jSonObject2.getString("pre1");
            String pre2 = jSonObject2.getString("pre2");
            String add = jSonObject2.getString("add");
            String before = jSonObject2.getString("before");
            String after = jSonObject2.getString("after");
            HttpGet request = new HttpGet(url);
            HttpClient client = (url.startsWith("https")) ? HttpClientFactory.createSslClient() : new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                String entity = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
                if (TextUtils.isEmpty(entity) || entity.contains("\"data\":\"\"")) {
                    String must = address + "&must=1";
                    request(must, key, word, resultCallback);
                    return;
                }
                //服务码 1-json对象  2-json数组
                int serviceCode = 1;
                for (int i = 0; i < order.length(); i++) {
                    String se = order.getString(i);
                    if ("pre1".equals(se)) {
                        if (!TextUtils.isEmpty(pre1)) {
                            String[] juTiJiLv = pre1.contains("|") ? pre1.split("\\|") : new String[]{pre1};
                            for (String currentGuiZe : juTiJiLv) {
                                if (!TextUtils.isEmpty(currentGuiZe)) {
                                    String[] sonZhu = currentGuiZe.split("_");
                                    switch (sonZhu[0]) {
                                        case "replace":
                                            String replaceDiZhu = sonZhu[1];
                                            String replaceTiHuanDes = sonZhu[2];
                                            if (replaceTiHuanDes.equals("null")) {
                                                replaceTiHuanDes = "";
                                            }
                                            entity = entity.replace(replaceDiZhu, replaceTiHuanDes);
                                            break;
                                        case "substring":
                                            int jieQuBeforeIndex = 0;
                                            int jieQuAfterIndex = entity.length();
                                            for (int si = 1; si < sonZhu.length; si++) {
                                                String bound = sonZhu[si];
                                                if (bound.contains("index")) {
                                                    int t = entity.indexOf(bound.split("~")[1]);
                                                    if (si == 1) {
                                                        jieQuBeforeIndex = t;
                                                    } else if (si == 2) {
                                                        jieQuAfterIndex = t;
                                                    }
                                                } else if (bound.contains("len")) {
                                                    int a;
                                                    if (bound.contains("+")) {
                                                        a = entity.length() + Integer.parseInt(bound.split("\\+")[1]);
                                                        if (si == 1) {
                                                            jieQuBeforeIndex = a;
                                                        } else if (si == 2) {
                                                            jieQuAfterIndex = a;
                                                        }
                                                    } else if (bound.contains("-")) {
                                                        a = entity.length() - Integer.parseInt(bound.split("-")[1]);
                                                        if (si == 1) {
                                                            jieQuBeforeIndex = a;
                                                        } else if (si == 2) {
                                                            jieQuAfterIndex = a;
                                                        }
                                                    } else {
                                                        a = entity.length();
                                                        if (si == 1) {
                                                            jieQuBeforeIndex = a;
                                                        } else if (si == 2) {
                                                            jieQuAfterIndex = a;
                                                        }
                                                    }
                                                }
                                            }
                                            entity = entity.substring(jieQuBeforeIndex, jieQuAfterIndex);
                                            break;
                                    }
                                }
                            }
                        }
                    } else if ("pre2".equals(se)) {
                        if (!TextUtils.isEmpty(pre2)) {
                            String currentCaoZuo;
                            String[] allCaoZuo = pre2.contains("|") ? pre2.split("\\|") : new String[]{pre2};
                            JSONObject newObj = new JSONObject(entity);
                            JSONArray newArr = null;
                            int currentServiceCode = 1;
                            for (int j = 0; j < allCaoZuo.length; j++) {
                                currentCaoZuo = allCaoZuo[j];
                                if (currentCaoZuo.contains("_")) {
                                    String[] stepParts = currentCaoZuo.split("_");
                                    if ("o".equals(stepParts[0])) {
                                        currentServiceCode = 1;
                                    } else if ("a".equals(stepParts[0])) {
                                        currentServiceCode = 2;
                                    }
                                    String k = stepParts[1];
                                    switch (currentServiceCode) {
                                        case 1:
                                            switch (serviceCode) {
                                                case 1:
                                                    newObj = newObj.getJSONObject(k);
                                                    break;
                                                case 2:
                                                    if (k.contains("len")) {
                                                        if (k.contains("+")) {
                                                            k = newArr.length() + Integer.parseInt(k.split("\\+")[1]) + "";
                                                        } else if (k.contains("-")) {
                                                            k = newArr.length() - Integer.parseInt(k.split("-")[1]) + "";
                                                        } else {
                                                            k = newArr.length() + "";
                                                        }
                                                    }
                                                    newObj = newArr.getJSONObject(Integer.parseInt(k));
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (serviceCode) {
                                                case 1:
                                                    newArr = newObj.getJSONArray(k);
                                                    break;
                                                case 2:
                                                    if (k.contains("len")) {
                                                        if (k.contains("+")) {
                                                            k = newArr.length() + Integer.parseInt(k.split("\\+")[1]) + "";
                                                        } else if (k.contains("-")) {
                                                            k = newArr.length() - Integer.parseInt(k.split("-")[1]) + "";
                                                        } else {
                                                            k = newArr.length() + "";
                                                        }
                                                    }
                                                    newArr = newArr.getJSONArray(Integer.parseInt(k));
                                                    break;
                                            }
                                            break;
                                    }
                                    serviceCode = currentServiceCode;
                                }
                            }
                            switch (serviceCode) {
                                case 1:
                                    entity = newObj.toString();
                                    break;
                                case 2:
                                    entity = newArr.toString();
                                    break;
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(add)) {
                    String[] additions = add.contains("|") ? add.split("\\|") : new String[]{add};
                    if (serviceCode == 2) {
                        entity = "{\"dataArr\":" + entity + "}";
                    }
                    JSONObject needIns = new JSONObject(entity);
                    for (String s : additions) {
                        String[] t = s.split("_");
                        if ("s".equals(t[0])) {
                            String name = t[1];
                            String value = t[2];
                            needIns.put(name, value);
                        } else if ("i".equals(t[0])) {
                            String name = t[1];
                            String value = t[2];
                            needIns.put(name, Integer.parseInt(value));
                        } else if ("d".equals(t[0])) {
                            String name = t[1];
                            String value = t[2];
                            needIns.put(name, Double.parseDouble(value));
                        } else if ("o".equals(t[0])) {
                            String name = t[1];
                            String value = t[2];
                            needIns.put(name, new JSONObject(value));
                        } else if ("a".equals(t[0])) {
                            String name = t[1];
                            String value = t[2];
                            needIns.put(name, new JSONArray(value));
                        }
                    }
                    entity = needIns.toString();
                }
                resultCallback.onResult(before + entity + after);
            } else {
                resultCallback.onError(316);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onError(110);
        }

    }

    private static void decryptResponse(JSONObject jsonObj, final ResultCallback resultCallback) {
        try {
            String result = jsonObj.getString("data");
            String content = CryptoUtil.decryptFromBase64("DEFAULT_DECRYPT_KEY", result);
            resultCallback.onResult(content);
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onError(110);
        }
    }

    private static void decryptResponseWithKey(JSONObject jsonObj, final ResultCallback resultCallback, int errorCode) {
        try {
            String ini = "DEFAULT_DECRYPT_KEY";
            switch (errorCode) {
                case 201:
                    ini = "DECRYPT_KEY_201";
                    break;
                case 202:
                    ini = "DECRYPT_KEY_202";
                    break;
                case 203:
                    ini = "DECRYPT_KEY_203";
                    break;
            }
            String content = CryptoUtil.decryptFromBase64(ini, jsonObj.getString("data"));
            resultCallback.onResult(content);
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onError(110);
        }
    }
}
