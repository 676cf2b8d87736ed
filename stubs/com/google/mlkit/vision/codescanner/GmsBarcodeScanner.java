/*
 * Stand-in for ML Kit's code scanner client (the device's camera UI is not here). In place of the
 * camera it decodes the image file named by the system property gms.scanner.image with ZXing,
 * keeping only the formats of the options. No image, or no code of those formats in it: the scan
 * is cancelled, as when the user closes the scanner. An unreadable image fails the scan.
 */
package com.google.mlkit.vision.codescanner;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class GmsBarcodeScanner {
    /** ML Kit's format constants and ZXing's formats, in the same order. */
    private static final int[] ML_KIT = {
        Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
        Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF,
        Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417,
        Barcode.FORMAT_AZTEC,
    };
    private static final BarcodeFormat[] ZXING = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
        BarcodeFormat.AZTEC,
    };

    private final GmsBarcodeScannerOptions options;

    GmsBarcodeScanner(GmsBarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<Barcode> startScan() {
        CancellationTokenSource annulation = new CancellationTokenSource();
        TaskCompletionSource<Barcode> source = new TaskCompletionSource<>(annulation.getToken());
        new Handler(Looper.getMainLooper()).post(() -> {
            String chemin = System.getProperty("gms.scanner.image");
            if (chemin == null || !new File(chemin).isFile()) {
                annulation.cancel();
                return;
            }
            try {
                Barcode lu = decode(new File(chemin));
                if (lu == null) {
                    annulation.cancel();
                } else {
                    source.setResult(lu);
                }
            } catch (Exception e) {
                source.setException(new MlKitException("image illisible : " + e, MlKitException.INTERNAL, e));
            }
        });
        return source.getTask();
    }

    private Barcode decode(File image) throws Exception {
        BufferedImage img = ImageIO.read(image);
        if (img == null) {
            throw new IllegalArgumentException(image.getName());
        }
        int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        List<BarcodeFormat> acceptes = new ArrayList<>();
        for (int i = 0; i < ML_KIT.length; i++) {
            for (int f : options.formats) {
                if (f == ML_KIT[i] || f == Barcode.FORMAT_ALL_FORMATS) {
                    acceptes.add(ZXING[i]);
                }
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (!acceptes.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, acceptes);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        com.google.zxing.Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        }
        int format = ML_KIT[java.util.Arrays.asList(ZXING).indexOf(result.getBarcodeFormat())];
        BarcodeSource lu = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
            new Class<?>[] {BarcodeSource.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getRawValue":
                    case "getDisplayValue":
                        return result.getText();
                    case "getRawBytes":
                        return result.getRawBytes();
                    case "getFormat":
                        return format;
                    case "getValueType":
                        // Every code here gets TYPE_TEXT and every getter not listed gives null,
                        // whereas ML Kit sets the value type from the content (URL, Wi-Fi and so
                        // on) and fills the matching structured value.
                        return Barcode.TYPE_TEXT;
                    default:
                        return null;
                }
            });
        return new Barcode(lu);
    }
}
