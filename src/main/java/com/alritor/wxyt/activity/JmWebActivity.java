package com.alritor.wxyt.activity;

/**
 * 与WebActivity相同的网页
 */
public class JmWebActivity extends WebActivity {
}
