/*
 * Stand-in for ML Kit's code scanner options (play-services-code-scanner is not served): the
 * barcode formats the scanner accepts; none set means all formats.
 */
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    final int[] formats;

    private GmsBarcodeScannerOptions(int[] formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int[] formats = new int[0];

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = new int[moreFormats.length + 1];
            formats[0] = format;
            System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats);
        }
    }
}
