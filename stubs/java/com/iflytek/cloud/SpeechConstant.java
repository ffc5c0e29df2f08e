// Stand-in for iFlytek's SpeechConstant (com.iflytek.cloud): names and values of recognizer parameters.
package com.iflytek.cloud;

public final class SpeechConstant {
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String ASR_PTT = "asr_ptt";
    public static final String ASR_DWA = "asr_dwa";

    private SpeechConstant() {
    }
}
