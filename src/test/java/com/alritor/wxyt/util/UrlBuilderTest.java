package com.alritor.wxyt.util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UrlBuilderTest {

    @Test
    public void buildUrlJoinsEncodedValues() {
        Map<String, Object> p = new LinkedHashMap<>();
        // A null path gives "", and an empty or null map leaves the path as it is.
        assertEquals("", UrlBuilder.buildUrl(null, p));
        assertEquals("/p", UrlBuilder.buildUrl("/p", null));
        assertEquals("/p", UrlBuilder.buildUrl("/p", p));
        p.put("a b", "x y&z/é");
        p.put("n", 7);
        p.put("e", null);
        // Keys are left raw. Values are form-encoded (space as +, é as UTF-8 %C3%A9), and null
        // becomes an empty value.
        String q = "a b=x+y%26z%2F%C3%A9&n=7&e=";
        assertEquals("/p?" + q, UrlBuilder.buildUrl("/p", p));
        // A trailing "?" or "&" is reused rather than doubled.
        assertEquals("/p?" + q, UrlBuilder.buildUrl("/p?", p));
        assertEquals("/p?s=1&" + q, UrlBuilder.buildUrl("/p?s=1", p));
        assertEquals("/p?s=1&" + q, UrlBuilder.buildUrl("/p?s=1&", p));
    }
}
