/*
 * Hosts the Flutter UI and opens one event channel to Dart, over which it sends push payload
 * strings and an "OAID:"-prefixed device identifier. A payload can come from the launch intent,
 * from later intents, or from EventBus MessageEvents received between onStart and onStop. It is
 * kept in a field and sent only once Dart listens: onListen stores the sink, sets the flag,
 * initializes the push SDK and device identifier, then sends the stored payload and requests the
 * OAID. Each intent is also passed to pushClick, which reports a feedback message when the intent
 * carries a "gtaction" extra.
 */
package com.raltenia.order.huaorderflutter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.raltenia.order.event.MessageEvent;
import com.igexin.sdk.PushManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FlutterActivity implements EventChannel.StreamHandler {
    private static final String EVENT_CHANNEL = "event_channel";
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    /**
     * isCanSendPayLoad is set only in onListen and nothing resets it, so after onCancel
     * sendPushMessage still runs but takes its null-sink branch; isCanSendCid is never read here.
     */
    boolean isCanSendCid = false, isCanSendPayLoad = false;
    String cid, payload;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Always replaces the stored payload; before Dart listens it is only kept, and onListen
        // sends it later.
        payload = event.getContent();
        if (isCanSendPayLoad) {
            sendPushMessage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        // Throws NullPointerException if no engine is attached, since the channel below needs the
        // engine's messenger.
        FlutterEngine flutterEngine = Objects.requireNonNull(getFlutterEngine());

        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // Dart must subscribe to an EventChannel with this same name to receive what this class
        // sends.
        eventChannel = new EventChannel(binaryMessenger, EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);

        Intent intent = getIntent();
        if (intent != null) {
            printIntentExtras(intent);
            pushClick(intent);
            // Stored rather than sent, because the sink is normally set later by onListen; it is
            // null when the intent lacks the extra.
            payload = intent.getStringExtra("payload");
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Very important to do this as an Activity saves the initial intent, but most times an app
        // wants new intents coming from system to replace that initial one
        setIntent(intent);

        printIntentExtras(intent);
        pushClick(intent);
        // Replaces the stored payload; once Dart listens it is sent at once, as an EventBus message
        // is.
        payload = intent.getStringExtra("payload");
        if (isCanSendPayLoad) {
            sendPushMessage();
        }

    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
    }

    /**
     * Sends whatever payload is currently stored, which may be null, and swallows any exception
     * thrown by success so a failed send does not reach the caller.
     */
    private void sendPushMessage() {
        if (eventSink != null) {
            try {
                eventSink.success(payload);
            } catch (Exception e) {

            }
            Log.e("pushpushpush", "android发送payload");
        } else {
            Log.e("pushpushpush", "android发送payload失败，eventSink 为空");
        }

    }

    private void sendCidMessage(String cid) {
    }

    /**
     * The OAID arrives through a callback, so the sink is checked again inside it in case the
     * stream was cancelled meanwhile. The "OAID:" prefix keeps the value apart from payload
     * strings on the same channel, and lookup errors are ignored.
     */
    private void sendOAID() {
        if (eventSink != null) {
            try {
                DeviceID.getOAID(this, new IGetter() {
                    @Override
                    public void onOAIDGetComplete(String s) {
                        Log.e("pushpushpush", "获取 oaid:" + s);
                        if (eventSink != null) {
                            eventSink.success("OAID:" + s);
                        }
                    }

                    @Override
                    public void onOAIDGetError(Exception e) {

                    }
                });
            } catch (Exception e) {

            }
            Log.e("pushpushpush", "android发送oaid");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a MessageEvent posted while this activity is stopped
        // is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The flag and sink must be set before sendPushMessage, or that call would find no sink and
     * only log. This runs on every new listen, so the push SDK and identifier setup repeat each
     * time.
     */
    @Override
    public void onListen(Object o, EventChannel.EventSink events) {
        PushManager.getInstance().initialize(this);
        DeviceIdentifier.register(getApplication());
        isCanSendPayLoad = true;
        eventSink = events;
        Log.e("pushpushpush", "进入 onListen");
        sendPushMessage();
        sendOAID();
    }

    @Override
    public void onCancel(Object o) {
        eventSink = null;
    }


    /**
     * Returns the SDK's feedback result, or false when "gtaction" is missing or anything throws. A
     * non-numeric action, for example, fails in parseInt and is caught. The id is the MD5 of task
     * id + client id + a dashless random UUID; a missing task id is concatenated as "null".
     */
    public boolean pushClick(Intent intent) {
        boolean sendFeedbackMessage = false;
        try {
            String taskId = intent.getStringExtra("gttask");
            String action = intent.getStringExtra("gtaction");
            String messageid = taskId + PushManager.getInstance().getClientid(getActivity()) + UUID.randomUUID().toString().replaceAll("-", "");
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(messageid.getBytes(StandardCharsets.UTF_8));
            BigInteger bigInteger = new BigInteger(1, digest);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a gives "a…" and
            // the id can be shorter than 32 hex characters.
            messageid = bigInteger.toString(16);
            int act;
            if (action != null) {
                act = Integer.parseInt(action);
                Log.e("pushpushpush", taskId + "~" + messageid + "~" + act);
                sendFeedbackMessage = PushManager.getInstance().sendFeedbackMessage(getActivity(), taskId, messageid, act);
                Log.e("pushpushpush", "result:" + sendFeedbackMessage);
            }
        } catch (Exception e) {
            Log.e("pushpushpush", "出错了");
        }
        return sendFeedbackMessage;
    }

    private void printIntentExtras(Intent intent) {

    }

}
