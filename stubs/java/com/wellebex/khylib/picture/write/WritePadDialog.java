package com.wellebex.khylib.picture.write;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the account-opening SDK's signature pad (not served by any registry): the user
 * signs with a finger; OK hands the signature to the WritePadResult as Base64 JPEG.
 */
public class WritePadDialog extends Dialog {
    private WritePadResult writePadResult;
    private final Path path = new Path();

    public WritePadDialog(Activity activity) {
        super(activity);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        final View pad = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.WHITE);
                canvas.drawPath(path, paint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(e.getX(), e.getY());
                else path.lineTo(e.getX(), e.getY());
                invalidate();
                return true;
            }
        };
        Button clear = new Button(activity);
        clear.setText("清除");
        clear.setOnClickListener(v -> {
            path.reset();
            pad.invalidate();
        });
        Button ok = new Button(activity);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, pad.getWidth()), Math.max(1, pad.getHeight()), Bitmap.Config.ARGB_8888);
            pad.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            if (writePadResult != null) writePadResult.onResult(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            dismiss();
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
        layout.addView(clear);
        layout.addView(ok);
        setContentView(layout);
    }

    public void setWritePadResult(WritePadResult writePadResult) {
        this.writePadResult = writePadResult;
    }
}
