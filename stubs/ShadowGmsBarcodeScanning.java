/*
 * Stand-in for the QR scanner device (camera and Google Play services, which this machine lacks).
 * A Robolectric shadow of the real GmsBarcodeScanning (src/test/resources/robolectric.properties
 * names it): the scanner that getClient gives sees `payload` once and hands it to the app as the
 * raw value of a scanned QR code; with no payload the scan is cancelled, as when the user backs out.
 */
package stubs;

import android.content.Context;
import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GmsBarcodeScanning.class)
public class ShadowGmsBarcodeScanning {
    /** What the camera sees at the next scan. */
    public static String payload;

    @Implementation
    public static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner() {
            @Override
            public Task<Barcode> startScan() {
                String seen = payload;
                payload = null;
                if (seen == null) return Tasks.forCanceled();
                BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
                        BarcodeSource.class.getClassLoader(), new Class<?>[] {BarcodeSource.class},
                        (proxy, method, args) -> switch (method.getName()) {
                            case "getRawValue", "getDisplayValue" -> seen;
                            case "getFormat" -> Barcode.FORMAT_QR_CODE;
                            case "getValueType" -> Barcode.TYPE_TEXT;
                            default -> null;
                        });
                return Tasks.forResult(new Barcode(source));
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[0];
            }
        };
    }
}
