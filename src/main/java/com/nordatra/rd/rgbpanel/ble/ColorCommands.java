/*
 * Groups the colour command builders under one name: each static method passes its arguments
 * unchanged to one method of the shared CommandCodes.builder and returns the array it builds,
 * adding no checks or conversion of its own.
 */
package com.nordatra.rd.rgbpanel.ble;

/**
 * The 8-byte colour commands of each mode, built by CommandCodes.builder.
 */
public final class ColorCommands {
    /**
     * Private so the class is only used through its static methods and never instantiated.
     */
    private ColorCommands() {
    }

    public static byte[] fromRgb(byte red, byte green, byte blue) {
        return CommandCodes.builder.buildCode1Packet(red, green, blue);
    }

    public static byte[] fromCct(int cct, float gm, byte intensity) {
        return CommandCodes.builder.buildCode2Packet(cct, gm, intensity);
    }

    public static byte[] fromXy(float x, float y, byte intensity) {
        return CommandCodes.builder.buildCode3Packet(x, y, intensity);
    }

    public static byte[] fromHsi(int hue, byte saturation, byte intensity) {
        return CommandCodes.builder.buildCode4Packet(hue, saturation, intensity);
    }

    public static byte[] fromEffect(byte index, byte speed, byte intensity) {
        return CommandCodes.builder.buildCode8Packet(index, speed, intensity);
    }

    /**
     * The two gel methods differ only in which builder method they call; both take a gel index
     * with x, y and power.
     */
    public static byte[] buildRoscoGelCommand(byte index, float x, float y, byte power) {
        return CommandCodes.builder.buildCode5Packet(index, x, y, power);
    }

    public static byte[] buildLeeGelCommand(byte index, float x, float y, byte power) {
        return CommandCodes.builder.buildCode6Packet(index, x, y, power);
    }
}
