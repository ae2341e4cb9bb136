// Stand-in for Google Maps' MapView (com.google.android.gms.maps): instead of map tiles it draws a
// plain grid, a red dot for each marker placed around the camera's target (Web Mercator at the
// camera's zoom), the target's coordinates and, when on, the zoom controls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xDC));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back before returning, while Google Maps calls onMapReady later on the main thread
        // once the map is ready.
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float step = 64 * density;
        paint.setColor(Color.rgb(0xC8, 0xD2, 0xBE));
        for (float x = step; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (float y = step; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, paint);
        }

        double world = 256 * density * Math.pow(2, map.zoom);
        paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        for (MarkerOptions marker : map.markers) {
            float x = getWidth() / 2f + (float) ((projectX(marker.getPosition()) - projectX(map.target)) * world);
            float y = getHeight() / 2f + (float) ((projectY(marker.getPosition()) - projectY(map.target)) * world);
            canvas.drawCircle(x, y, 8 * density, paint);
        }

        paint.setColor(Color.rgb(0x21, 0x21, 0x21));
        paint.setTextSize(12 * density);
        canvas.drawText(String.format(Locale.US, "%.4f, %.4f  zoom %.0f", map.target.latitude, map.target.longitude, map.zoom),
                8 * density, getHeight() - 8 * density, paint);
        if (map.getUiSettings().isZoomControlsEnabled()) {
            paint.setTextSize(24 * density);
            canvas.drawText("+  \u2212", getWidth() - 64 * density, getHeight() - 8 * density, paint);
        }
    }

    private static double projectX(LatLng point) {
        return point.longitude / 360 + 0.5;
    }

    private static double projectY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
