// Stand-in for the BoomMenu library (not served by any registry): a round button whose tap lists the added buttons in a dialog.
package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends View {
    private final List<TextInsideCircleButton.Builder> buttons = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ButtonEnum buttonEnum = ButtonEnum.TextInsideCircle;
    private PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.DOT_8_1;
    private ButtonPlaceEnum buttonPlaceEnum = ButtonPlaceEnum.SC_8_1;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showMenu());
    }

    /**
     * Stored but never read: this stub lists every button the same way, unlike BoomMenu, which
     * builds buttons of this kind.
     */
    public void setButtonEnum(ButtonEnum buttonEnum) {
        this.buttonEnum = buttonEnum;
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    /**
     * Stored but never read: this stub shows the buttons in a dialog list, unlike BoomMenu, which
     * places them by this value.
     */
    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    /** Adds a menu button. */
    public void addBuilder(TextInsideCircleButton.Builder button) {
        buttons.add(button);
    }

    private void showMenu() {
        if (buttons.isEmpty()) {
            return;
        }
        Context context = getContext();
        ArrayAdapter<TextInsideCircleButton.Builder> adapter = new ArrayAdapter<TextInsideCircleButton.Builder>(context, 0, buttons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextInsideCircleButton.Builder button = getItem(position);
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(context);
                icon.setImageResource(button.imageRes);
                icon.setPadding(button.imagePadding.left, button.imagePadding.top, button.imagePadding.right, button.imagePadding.bottom);
                TextView text = new TextView(context);
                text.setText(button.text);
                row.addView(icon);
                row.addView(text);
                return row;
            }
        };
        new AlertDialog.Builder(context).setAdapter(adapter, (dialog, which) -> {
            if (buttons.get(which).listener != null) {
                buttons.get(which).listener.onBoomButtonClick(which);
            }
        }).show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        paint.setColor(Color.rgb(0x2f, 0x8f, 0xe8));
        canvas.drawCircle(cx, cy, r, paint);
        // One dot per piece on a ring inside the circle.
        paint.setColor(Color.WHITE);
        int n = piecePlaceEnum.pieceNumber();
        for (int j = 0; j < n; j++) {
            double angle = 2 * Math.PI * j / n;
            canvas.drawCircle(cx + (float) (r / 2 * Math.sin(angle)), cy - (float) (r / 2 * Math.cos(angle)), r / 10, paint);
        }
    }
}
