// Stand-in for Getui's GTCmdMessage: the receipt of a push command (the app reads nothing from it).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
