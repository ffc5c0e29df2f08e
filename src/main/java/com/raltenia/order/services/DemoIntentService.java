/*
 * Receives push SDK callbacks and acts only on pass-through messages and notification clicks. A
 * click sets a flag; the next pass-through message is decoded, posted on EventBus as a "url"
 * MessageEvent when that flag is set, and then acknowledged with show and click receipts.
 * MainActivity's subscriber forwards the posted content to Dart.
 */
package com.raltenia.order.services;

import android.content.Context;
import android.util.Log;

import com.raltenia.order.event.MessageEvent;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * 继承 GTIntentService 接收来自个推的消息, 所有消息在线程中回调, 如果注册了该服务, 则务必要在 AndroidManifest中声明, 否则无法接受消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class DemoIntentService extends GTIntentService {
    String data;
    /**
     * Works as a one-shot flag: a click sets it and the next message clears it. Later messages
     * that arrive without a new click are only logged and acknowledged.
     */
    boolean isSendUrl = false;

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        // Decoded with the platform default charset, which is UTF-8 on Android.
        data = new String(payload);

        if (isSendUrl) {
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.setType("url");
            messageEvent.setContent(data);
            EventBus.getDefault().post(messageEvent);
            isSendUrl = false;
        }
        Log.d("intentSer", "receiver payload = " + data);
        String taskid = msg.getTaskId();

        String messageid = msg.getMessageId();
        // Both receipts go out for every pass-through message, whether or not a notification was
        // clicked.
        pushGtShow(context, taskid, messageid);
        pushGtClick(context, taskid, messageid);

    }

    public boolean pushGtShow(Context context, String taskid, String messageid) {
        // 个推消息展示回执
        return PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 60001);
    }

    public boolean pushGtClick(Context context, String taskid, String messageid) {
        // 个推消息点击回执
        return PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 60002);
    }


    @Override
    public void onReceiveClientId(Context context, String clientid) {

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        // Only sets the flag; the click content is not read here, and the next pass-through
        // message supplies what is posted.
        isSendUrl = true;
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }
}
