// Stand-in for the BoomMenu library (not served by any registry): holds the builder of a text-inside-circle button.
package com.nightonke.boommenu.b;

import android.graphics.Rect;

public class k {

    /** Builder of one menu button: listener, image padding, image and text. */
    public static class a_2 {
        public i listener;
        public Rect imagePadding = new Rect();
        public int imageRes;
        public String text;

        public a_2 a(i listener) {
            this.listener = listener;
            return this;
        }

        public a_2 a(Rect imagePadding) {
            this.imagePadding = imagePadding;
            return this;
        }

        public a_2 b(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public a_2 a(String text) {
            this.text = text;
            return this;
        }
    }
}
