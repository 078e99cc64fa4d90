/*
 * Map keys for the settings AVAudioRecorder's constructor reads; each key that is present is
 * applied to the MediaRecorder.
 */
package net.jalsavo.papyrus.basekit;

public class AVAudioSettings {

    public static final String AVAudioSourceKey = "AudioSource";
    public static final String AVOutputFormatKey = "OutputFormat";
    public static final String AVAudioEncoderKey = "AudioEncoder";
    public static final String AVEncodingBitRateKey = "EncodingBitRate";
    public static final String AVSamplingRateKey = "SamplingRate";

}
