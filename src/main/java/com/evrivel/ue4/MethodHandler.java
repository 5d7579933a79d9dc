/*
 * Declares a one-method callback that takes a call and its result; the audio handlers implement
 * it.
 */
package com.evrivel.ue4;

interface MethodHandler {
    void handle(k5.h_2 call, k5.i_2.d_2 result);
}
