// Stand-in for QQ's UiError (com.tencent.tauth): a failed QQ call (the sign-in stand-in never fails; the app reads nothing from it).
package com.tencent.tauth;

public class UiError {
}
