/*
 * Holds the settings for a motion liveness check and carries them between components as a
 * Parcelable. Each field starts from the DEFAULT_ constant declared just before it; fluent setters
 * replace values and return this so calls can be chained, and getters read them back.
 * writeToParcel and the Parcel constructor serialize all seventeen fields in one fixed order, and
 * CREATOR lets the platform rebuild an instance from a Parcel through that constructor.
 */
package com.sensetime.liveness.motion.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class LivenessDetectionConfiguration implements Parcelable {
    /**
     * Required by Parcelable for unmarshalling: createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<LivenessDetectionConfiguration> CREATOR = new Creator<LivenessDetectionConfiguration>() {
        @Override
        public LivenessDetectionConfiguration createFromParcel(Parcel source) {
            return new LivenessDetectionConfiguration(source);
        }

        @Override
        public LivenessDetectionConfiguration[] newArray(int size) {
            return new LivenessDetectionConfiguration[size];
        }
    };

    /**
     * No setter except setSequences checks its argument, so any int or float passed in replaces
     * these defaults exactly as given.
     */
    public static final int DEFAULT_DIFFICULTY = 2;
    private int mDifficulty = DEFAULT_DIFFICULTY;

    public static final boolean DEFAULT_VOICE_ABILITY = true;
    private boolean mVoiceEnable = DEFAULT_VOICE_ABILITY;

    /**
     * Private, unlike the other defaults, and assigned by reference: every instance that never
     * calls setSequences points at this one array.
     */
    private static final int[] DEFAULT_SEQUENCE = {0, 1, 3, 2};
    /**
     * Replaced only by setSequences or by the Parcel constructor.
     */
    private int[] mSequences = DEFAULT_SEQUENCE;

    public static final boolean DEFAULT_REBEGIN_ABILITY = false;
    private boolean mFailToRebeginEnable = DEFAULT_REBEGIN_ABILITY;

    public static final float DEFAULT_LIVENESS_THRESHOLD = 0.88f;
    private float mLivenessThreshold = DEFAULT_LIVENESS_THRESHOLD;

    public static final boolean DEFAULT_BROWN_ABILITY = false;
    private boolean mBrownEnable = DEFAULT_BROWN_ABILITY;

    public static final boolean DEFAULT_WHOLE_QUALITY_ABILITY = false;
    private boolean mQualityEnable = DEFAULT_WHOLE_QUALITY_ABILITY;

    public static final boolean DEFAULT_BLURRY_ABILITY = false;
    private boolean mBlurryEnable = DEFAULT_BLURRY_ABILITY;

    public static final float DEFAULT_BLURRY_THRESHOLD = 1.4f;
    private float mBlurryThreshold = DEFAULT_BLURRY_THRESHOLD;

    public static final boolean DEFAULT_ILLUMINATION_ABILITY = false;
    private boolean mIlluminationEnable = DEFAULT_ILLUMINATION_ABILITY;

    public static final float DEFAULT_LOW_LIGHT_THRESHOLD = 1.899f;
    private float mLowLightThreshold = DEFAULT_LOW_LIGHT_THRESHOLD;

    public static final float DEFAULT_HIGH_LIGHT_THRESHOLD = 4.997f;
    private float mHighLightThreshold = DEFAULT_HIGH_LIGHT_THRESHOLD;

    public static final int DEFAULT_TIME_OUT_LIMIT = 10;
    private int mDetectTimeout = DEFAULT_TIME_OUT_LIMIT;

    public static final float DEFAULT_FACE_FAR_RATE = 0.4f;
    private float mFaceFarRate = DEFAULT_FACE_FAR_RATE;

    public static final float DEFAULT_FAR_CLOSE_RATE = 0.8f;
    private float mFaceCloseRate = DEFAULT_FAR_CLOSE_RATE;

    public static final boolean DEFAULT_EYE_OPEN_ABILITY = false;
    private boolean mEyeOpenEnable = DEFAULT_EYE_OPEN_ABILITY;

    public static final float DEFAULT_EYE_OPEN_THRESHOLD = 0.47f;
    private float mEyeOpenThreshold = DEFAULT_EYE_OPEN_THRESHOLD;

    /**
     * Leaves every field at its default, which matches the full chain of setter calls built in
     * GtFaceVerifyModule.startLive.
     */
    public LivenessDetectionConfiguration() {

    }

    public float getBlurryThreshold() {
        return mBlurryThreshold;
    }

    public int getDetectTimeout() {
        return mDetectTimeout;
    }

    public int getDifficulty() {
        return mDifficulty;
    }

    public float getEyeOpenThreshold() {
        return mEyeOpenThreshold;
    }

    public float getFaceCloseRate() {
        return mFaceCloseRate;
    }

    public float getFaceFarRate() {
        return mFaceFarRate;
    }

    public float getHighLightThreshold() {
        return mHighLightThreshold;
    }

    public float getLivenessThreshold() {
        return mLivenessThreshold;
    }

    public float getLowLightThreshold() {
        return mLowLightThreshold;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it show up in this
     * instance and in anything sharing the same array.
     */
    public int[] getSequences() {
        return mSequences;
    }

    public boolean isBlurryEnable() {
        return mBlurryEnable;
    }

    public boolean isBrownEnable() {
        return mBrownEnable;
    }

    public boolean isEyeOpenEnable() {
        return mEyeOpenEnable;
    }

    public boolean isFailToRebeginEnable() {
        return mFailToRebeginEnable;
    }

    public boolean isIlluminationEnable() {
        return mIlluminationEnable;
    }

    public boolean isQualityEnable() {
        return mQualityEnable;
    }

    public boolean isVoiceEnable() {
        return mVoiceEnable;
    }

    /**
     * Like every setter here, it assigns the field and returns this, which is what lets startLive
     * chain all seventeen calls in one expression.
     */
    public LivenessDetectionConfiguration setBlurryEnable(boolean blurryEnable) {
        mBlurryEnable = blurryEnable;
        return this;
    }

    public LivenessDetectionConfiguration setBlurryThreshold(float blurryThreshold) {
        mBlurryThreshold = blurryThreshold;
        return this;
    }

    public LivenessDetectionConfiguration setBrownEnable(boolean brownEnable) {
        mBrownEnable = brownEnable;
        return this;
    }

    public LivenessDetectionConfiguration setDetectTimeout(int detectTimeout) {
        mDetectTimeout = detectTimeout;
        return this;
    }

    public LivenessDetectionConfiguration setDifficulty(int difficulty) {
        mDifficulty = difficulty;
        return this;
    }

    public LivenessDetectionConfiguration setEyeOpenEnable(boolean eyeOpenEnable) {
        mEyeOpenEnable = eyeOpenEnable;
        return this;
    }

    public LivenessDetectionConfiguration setEyeOpenThreshold(float eyeOpenThreshold) {
        mEyeOpenThreshold = eyeOpenThreshold;
        return this;
    }

    public LivenessDetectionConfiguration setFaceCloseRate(float faceCloseRate) {
        mFaceCloseRate = faceCloseRate;
        return this;
    }

    public LivenessDetectionConfiguration setFaceFarRate(float faceFarRate) {
        mFaceFarRate = faceFarRate;
        return this;
    }

    public LivenessDetectionConfiguration setFailToRebeginEnable(boolean failToRebeginEnable) {
        mFailToRebeginEnable = failToRebeginEnable;
        return this;
    }

    public LivenessDetectionConfiguration setHighLightThreshold(float highLightThreshold) {
        mHighLightThreshold = highLightThreshold;
        return this;
    }

    public LivenessDetectionConfiguration setIlluminationEnable(boolean illuminationEnable) {
        mIlluminationEnable = illuminationEnable;
        return this;
    }

    public LivenessDetectionConfiguration setLivenessThreshold(float livenessThreshold) {
        mLivenessThreshold = livenessThreshold;
        return this;
    }

    public LivenessDetectionConfiguration setLowLightThreshold(float lowLightThreshold) {
        mLowLightThreshold = lowLightThreshold;
        return this;
    }

    public LivenessDetectionConfiguration setQualityEnable(boolean qualityEnable) {
        mQualityEnable = qualityEnable;
        return this;
    }

    /**
     * The only setter that validates: a null array throws IllegalArgumentException and leaves the
     * current sequence unchanged, while an empty array is accepted. The caller's array is kept by
     * reference, so later edits to it change this configuration.
     */
    public LivenessDetectionConfiguration setSequences(int[] sequences) {
        if (null == sequences)
            throw new IllegalArgumentException("Sequences can not be null.");
        mSequences = sequences;
        return this;
    }

    public LivenessDetectionConfiguration setVoiceEnable(boolean voiceEnable) {
        mVoiceEnable = voiceEnable;
        return this;
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Arrays.toString prints the sequence elements, for example [0, 1, 3, 2] for the default,
     * instead of the array's identity hash.
     */
    @Override
    public String toString() {
        return "LivenessDetectionConfiguration{" +
                "mDifficulty=" + mDifficulty +
                ", mVoiceEnable=" + mVoiceEnable +
                ", mSequences=" + Arrays.toString(mSequences) +
                ", mFailToRebeginEnable=" + mFailToRebeginEnable +
                ", mLivenessThreshold=" + mLivenessThreshold +
                ", mBrownEnable=" + mBrownEnable +
                ", mQualityEnable=" + mQualityEnable +
                ", mBlurryEnable=" + mBlurryEnable +
                ", mBlurryThreshold=" + mBlurryThreshold +
                ", mIlluminationEnable=" + mIlluminationEnable +
                ", mLowLightThreshold=" + mLowLightThreshold +
                ", mHighLightThreshold=" + mHighLightThreshold +
                ", mDetectTimeout=" + mDetectTimeout +
                ", mFaceFarRate=" + mFaceFarRate +
                ", mFaceCloseRate=" + mFaceCloseRate +
                ", mEyeOpenEnable=" + mEyeOpenEnable +
                ", mEyeOpenThreshold=" + mEyeOpenThreshold +
                '}';
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field,
     * because Parcel values carry no names; adding or reordering a field in one place but not the
     * other shifts every later read. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mDifficulty);
        // Booleans go out as one byte, 1 for true and 0 for false, and are read back with != 0, so
        // any nonzero byte becomes true.
        dest.writeByte(this.mVoiceEnable ? (byte) 1 : (byte) 0);
        // writeIntArray writes the length followed by the elements, so the default four-element
        // sequence occupies five ints.
        dest.writeIntArray(this.mSequences);
        dest.writeByte(this.mFailToRebeginEnable ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.mLivenessThreshold);
        dest.writeByte(this.mBrownEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mQualityEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mBlurryEnable ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.mBlurryThreshold);
        dest.writeByte(this.mIlluminationEnable ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.mLowLightThreshold);
        dest.writeFloat(this.mHighLightThreshold);
        dest.writeInt(this.mDetectTimeout);
        dest.writeFloat(this.mFaceFarRate);
        dest.writeFloat(this.mFaceCloseRate);
        dest.writeByte(this.mEyeOpenEnable ? (byte) 1 : (byte) 0);
        // Last value written; a new field appended after it must also be read last in the
        // constructor.
        dest.writeFloat(this.mEyeOpenThreshold);
    }

    /**
     * Rebuilds an instance by reading the same seventeen values in the order writeToParcel wrote
     * them.
     */
    public LivenessDetectionConfiguration(Parcel in) {
        this.mDifficulty = in.readInt();
        this.mVoiceEnable = in.readByte() != 0;
        // createIntArray reads the length prefix and allocates a new array, so the rebuilt
        // instance does not share DEFAULT_SEQUENCE or the sender's array.
        this.mSequences = in.createIntArray();
        this.mFailToRebeginEnable = in.readByte() != 0;
        this.mLivenessThreshold = in.readFloat();
        this.mBrownEnable = in.readByte() != 0;
        this.mQualityEnable = in.readByte() != 0;
        this.mBlurryEnable = in.readByte() != 0;
        this.mBlurryThreshold = in.readFloat();
        this.mIlluminationEnable = in.readByte() != 0;
        this.mLowLightThreshold = in.readFloat();
        this.mHighLightThreshold = in.readFloat();
        this.mDetectTimeout = in.readInt();
        this.mFaceFarRate = in.readFloat();
        this.mFaceCloseRate = in.readFloat();
        this.mEyeOpenEnable = in.readByte() != 0;
        this.mEyeOpenThreshold = in.readFloat();
    }
}
