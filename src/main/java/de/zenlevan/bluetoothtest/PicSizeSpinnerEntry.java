/*
 * Describes one picture size from a width and height pair and formats it three ways for a spinner:
 * raw size, reduced aspect ratio and megapixels.
 */
package de.zenlevan.bluetoothtest;

public class PicSizeSpinnerEntry {

    int width;
    int height;

    /**
     * Takes the first two elements as width and height; an array shorter than two throws.
     */
    public PicSizeSpinnerEntry(int[] intArray) {
        width = intArray[0];
        height = intArray[1];
    }

    public String getDropdownText() {
        return width + " : " + height;
    }

    /**
     * Divides both sides by every common divisor from the smaller side down to 2, e.g. 1920 and
     * 1080 are divided by 120 to give 16 : 9.
     */
    public String getRatio() {
        int[] intArray = new int[2];
        intArray[0] = width;
        intArray[1] = height;
        int div = Math.min(intArray[0], intArray[1]);
        while(div > 1) {
            if(intArray[0] % div == 0 && intArray[1] % div == 0) {
                intArray[0] = intArray[0] / div;
                intArray[1] = intArray[1] / div;
            }
            div--;
        }
        return( intArray[0] + " : " + intArray[1]);
    }

    public String getMegaPixels() {
        double pixels = width * height;
        // One decimal in the default locale's format, e.g. 4000 by 3000 gives 12.0 Mp.
        return(String.format("%.1f", pixels / 1000000) + " Mp");
    }
}
