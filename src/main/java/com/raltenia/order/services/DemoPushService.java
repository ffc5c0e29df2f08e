package com.raltenia.order.services;

import com.igexin.sdk.PushService;

/**
 * 继承 PushService 实现个推的后台推送消息服务<br>
 */

public class DemoPushService extends PushService {
}
