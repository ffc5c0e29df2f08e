// Stand-in for iFlytek's InitListener (com.iflytek.cloud): told when the recognizer engine is ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
