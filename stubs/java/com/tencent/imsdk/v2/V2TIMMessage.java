package com.tencent.imsdk.v2;

/**
 * Stand-in for an IM message holding one element.
 */
public class V2TIMMessage {

    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;

    private final V2TIMElem elem;

    public V2TIMMessage(V2TIMElem elem) {
        this.elem = elem;
    }

    public int getElemType() {
        // Any element that is not sound counts as text here, unlike the SDK, which has many
        // element types.
        return elem instanceof V2TIMSoundElem ? V2TIM_ELEM_TYPE_SOUND : V2TIM_ELEM_TYPE_TEXT;
    }

    public V2TIMSoundElem getSoundElem() {
        return elem instanceof V2TIMSoundElem ? (V2TIMSoundElem) elem : null;
    }
}
