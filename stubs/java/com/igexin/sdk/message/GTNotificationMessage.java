// Stand-in for Getui's GTNotificationMessage: a shown or clicked push notification (the app reads nothing from it).
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
