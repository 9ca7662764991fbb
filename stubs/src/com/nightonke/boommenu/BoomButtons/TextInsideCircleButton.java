// Stand-in for the BoomMenu library (not served by any registry): holds the builder of a text-inside-circle button.
package com.nightonke.boommenu.BoomButtons;

import android.graphics.Rect;

public class TextInsideCircleButton {

    /** Builder of one menu button: listener, image padding, image and text. */
    public static class Builder {
        public OnBMClickListener listener;
        public Rect imagePadding = new Rect();
        public int imageRes;
        public String text;

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder imagePadding(Rect imagePadding) {
            this.imagePadding = imagePadding;
            return this;
        }

        public Builder normalImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public Builder normalText(String text) {
            this.text = text;
            return this;
        }
    }
}
