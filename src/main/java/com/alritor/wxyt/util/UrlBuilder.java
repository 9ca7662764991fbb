/*
 * Supplies configuration strings by decrypting built-in ciphertext through CryptoUtil, and appends
 * query parameters to URLs. getConfigValue keeps its last result in a static field that every call
 * reads and may overwrite.
 */
package com.alritor.wxyt.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 造url的
 */
public class UrlBuilder {

    /**
     * Shared across calls. A failed decryption or an unmatched index returns the previous result.
     */
    private static String cache = "";

    /**
     * 得到配置值（解密内置的密文）
     */
    public static String getConfigValue(int index) {
        try {
            switch (index) {
                case 0:
                    // The first argument is the key, so both indexes share one key and differ only
                    // in the ciphertext decrypted.
                    cache = CryptoUtil.decryptFromBase64("rNDeB9l9jtBCNyDHMPo4dLdETN6c0Nae5MqME/4lWQ/fPerMW4qz3A==",
                            "GS6ZmHlqenQoCCAry88bywa9c0TkMRPKGTAxztpueSDZgxm07KGi/dJ8saIRXSUy");
                    break;
                case 1:
                    cache = CryptoUtil.decryptFromBase64("rNDeB9l9jtBCNyDHMPo4dLdETN6c0Nae5MqME/4lWQ/fPerMW4qz3A==",
                            "e4x1EZoa0KXZtPb3LMspqDZ53WnMaRFORW3Xfx4IJiRWU5MXUO9UHPP/sr+gP9W9Uns+fSL9xOltZvcJp7SqCg==");
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cache;
    }

    /**
     * 构建url
     * @param param 参数map
     */
    public static String buildUrl(String url, Map<String, Object> param) {
        if (url == null)
            return "";
        try {
            // A null or empty map returns the url unchanged, as does an
            // UnsupportedEncodingException.
            if (param != null && param.size() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(url);

                if (!url.contains("?")) {
                    builder.append("?");
                }

                int i = 0;
                for (Map.Entry<String, Object> data : param.entrySet()) {
                    // No separator is added when the builder already ends in ? or &, otherwise &
                    // is prepended. Example: "path" with a=1 then b="x y" gives "path?a=1&b=x+y";
                    // "path?x=1" with a=1 gives "path?x=1&a=1". Order follows the map's iteration.
                    if (i != 0 || builder.toString().substring(builder.toString().length() - 1).equals("?") || builder.toString().substring(builder.toString().length() - 1).equals("&")) {
                        if (i != 0) {
                            builder.append("&");
                        }
                        i++;
                    } else {
                        builder.append("&");
                    }
                    builder.append(data.getKey());
                    builder.append("=");
                    // Only values are URL-encoded as UTF-8, with null becoming empty; keys are
                    // appended as given.
                    builder.append(URLEncoder.encode(data.getValue() == null ? "" : data.getValue().toString(), "utf-8"));
                }
                return builder.toString();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
}
