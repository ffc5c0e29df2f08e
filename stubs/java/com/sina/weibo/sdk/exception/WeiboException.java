// Stand-in for Weibo's WeiboException (com.sina.weibo.sdk.exception): a failed Weibo call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
