/*
 * Shows graphs of stored snapshots over the last day and the last week on two SurfaceViews.
 * onCreate gives each surface a span in milliseconds and an offset. Each time a surface reports a
 * size change, drawGraph reads its size, allocates bitmaps and hands them to a GraphDrawTask on a
 * new thread.
 */
package com.cyveza.android.vellavia.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Constants;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.data.SnapshotStore;

public class GraphActivity extends BatterySnapActivity {
	private static String className = GraphActivity.class.getSimpleName();
	
    private void setupSurface(SurfaceView surf, final int span, final int offset) {
		if (Constants.DEBUG) surf.setOnClickListener(new OnClickListener() {
			@Override
	    	public void onClick(View v)
	    	{
	    		if(Constants.DEBUG) {Log.e(className, ">>>> Graphics SurfaceView clicked <<<<");}
	    	}
	    });
		// Drawing starts from surfaceChanged, which runs after creation and again on every resize,
		// so each resize starts a fresh worker thread.
		surf.getHolder().addCallback(new Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				drawGraph(holder, span, offset);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
    }

	// Measures the surface, prepares the bitmaps and renders the graph on a worker thread.
	private void drawGraph(SurfaceHolder holder, long span, long offset) {
		// Only the exact 24-hour span counts as daily, so the weekly surface gets false.
		boolean isDaily = span == 86400000L;
		SnapshotStore store = ApplicationMain.getInstance().getSnapshotStore();
		long now = System.currentTimeMillis();
		long start = now - span;
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			// The canvas is locked only to read its size and is posted back at once, so the lock
			// is not held while the worker runs.
			holder.unlockCanvasAndPost(canvas);
			Bitmap bandBitmap = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
			Bitmap graphBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas graphCanvas = new Canvas(graphBitmap);
			// Example: a 480-pixel-wide daily graph gives 86400000 / 480 = 180000 ms, three
			// minutes per pixel.
			long millisPerPixel = (int) ((now - start) / width);
			Paint paint = new Paint();
			new Thread(new GraphDrawTask(this, offset, start, width, store, now, bandBitmap, millisPerPixel,
					graphCanvas, height, paint, span, isDaily, holder, graphBitmap)).start();
		}
	}
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graphs_layout);
        // 86400000 ms is one day and 604800000 ms is seven days.
        setupSurface((SurfaceView) findViewById(R.id.SurfaceViewDailyGraph), 86400000, 0);
        setupSurface((SurfaceView) findViewById(R.id.SurfaceViewWeeklyGraph), 604800000, 250);
	}
}
