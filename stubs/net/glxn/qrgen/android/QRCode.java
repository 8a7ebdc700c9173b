/* Stand-in for the Android flavour of QRGen, which no registry here serves: hands on to its javase flavour. */
package net.glxn.qrgen.android;

public class QRCode {
    public static net.glxn.qrgen.javase.QRCode from(String text) {
        return net.glxn.qrgen.javase.QRCode.from(text);
    }
}
