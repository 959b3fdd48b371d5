/*
 * Splits a hex RGB string into its channels: each getter parses the whole string and masks one
 * byte, so "336699" gives red 0x33 = 51.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

public class ColorUtility {

    public int getRed(String hex){

        int color = (int)Long.parseLong(hex, 16);
        return (color >> 16) & 0xFF;
    }

    public int getGreen(String hex){
        int color = (int)Long.parseLong(hex, 16);
        return (color >> 8) & 0xFF;
    }

    public int getBlue(String hex){
        int color = (int)Long.parseLong(hex, 16);
        return color & 0xFF;
    }
}
