package io.flutter.embedding.android;

/**
 * Stand-in for the Flutter embedding's render mode.
 */
public enum b0_2 {
    surface,
    texture
}
