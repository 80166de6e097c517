/*
 * Runs one load on the calling thread: it builds a kb0 from the stored context and unit id, then
 * calls its f with the request's a() result and the listener. An IllegalStateException from either
 * step is reported instead of escaping run.
 */
package ads.loader;

import android.content.Context;

import com.google.android.gms.internal.ads.kb0;
import com.google.android.gms.internal.ads.ti0;

import r2.g_2;

final class AdLoadTask implements Runnable {
    private final Context context;
    private final String adUnitId;
    private final g_2 request;
    private final AdRequest listener;

    AdLoadTask(Context ctx, String unit, g_2 req, AdRequest l)
    {
        this.context	= ctx;
        this.adUnitId   = unit;
        this.request	= req;
        this.listener   = l;
    }

    @Override
    public final void run()
    {
        AdRequest l = this.listener;
        g_2 r			= this.request;
        Context ctx		= this.context;
        String unit		= this.adUnitId;
        try
        {
            kb0 ad = new kb0(ctx, unit);
            ad.f(r.a(), l);
        }
        catch (IllegalStateException e)
        {
            // Catching here keeps the exception off whatever thread runs this task; it goes to the
            // ti0 reporter for this context under the label "InterstitialAd.load".
            ti0.c(ctx).a(e, "InterstitialAd.load");
        }
    }
}
