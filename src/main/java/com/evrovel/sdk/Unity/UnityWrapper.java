/*
 * Bridges a Unity-side caller to the Evrovel plugin. The constructor initialises the plugin,
 * installs itself as adapter callback and ready handler, and forwards readiness and insight events
 * to the supplied CallbackInterface. Every ad operation takes a string id and finds the ad by a
 * linear scan of the plugin's ad list. Bid and load calls can create interstitial or rewarded ads
 * from the plugin's placement map, but banners must first be made with CreateBanner. Show, Hide
 * and Close post their work to the plugin's handler rather than acting on the calling thread.
 */
package com.evrovel.sdk.Unity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.evrovel.sdk.AdapterCallback;
import com.evrovel.sdk.InitConfiguration;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NBanner;
import com.evrovel.sdk.NInterstitial;
import com.evrovel.sdk.NRewarded;
import com.evrovel.sdk.EvrovelPlugin;
import com.evrovel.sdk.Placement;

import java.util.Map;

public class UnityWrapper implements AdapterCallback
{
    private final EvrovelPlugin _plugin;
    private final Activity _activity;
    protected final CallbackInterface _callbackInterface;

    public UnityWrapper(Context context, String appId, CallbackInterface callbackInterface)
    {
        _plugin = EvrovelPlugin.Init(context, appId, this, "unity-direct");
        // Resolved once by unwrapping ContextWrappers; stays null when no Activity is found, and
        // Show passes it on as is.
        _activity = GetActivityFromContext(context);
        _callbackInterface = callbackInterface;

        _plugin._adapterCallback = this;
        _plugin.OnReady = this::InternalOnReady;

        // When an init response is already cached, readiness is reported at once instead of
        // waiting for OnReady.
        if (_plugin._cachedInitResponse != null)
        {
            InternalOnReady(null);
        }
    }

    /**
     * The argument is ignored and the cached response is read from the static plugin instance,
     * which is why the constructor can pass null.
     */
    private void InternalOnReady(InitConfiguration initConfiguration)
    {
        _callbackInterface.IOnReady(EvrovelPlugin._instance._cachedInitResponse);
    }

    /**
     * Only the first ad with a matching id is updated; an unknown id is ignored without a log.
     */
    public void SetFloorPrice(String id, float floorPrice)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                ad.SetFloorPrice(floorPrice);
                break;
            }
        }
    }

    public void SetCustomParameter(String id, String key, String value)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                ad.SetCustomParameter(key, value);
                break;
            }
        }
    }

    public void Mute(String id, boolean mute)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                ad.Mute(mute);
                break;
            }
        }
    }

    public void CreateBanner(String id, int position, boolean autoRefresh)
    {
        // The int position is mapped with Position.FromInt. TryGetOrCreateAd refuses banner
        // placements, so this is the only path here that creates a banner.
        NBanner banner = new NBanner(id, NBanner.Position.FromInt(position));
        banner.SetAutoRefresh(autoRefresh);
        banner._listener = new UBannerListener(this);
    }

    public void Bid(String id)
    {
        // Null means the id matched neither an existing ad nor an interstitial or rewarded
        // placement, so the bid is dropped after the warning.
        NAd ad = TryGetOrCreateAd(id);
        if (ad != null)
        {
            ad.Bid();
        }
    }

    public void Load(String id)
    {
        NAd ad = TryGetOrCreateAd(id);
        if (ad != null)
        {
            ad.Load();
        }
    }

    public void LoadWithBidResponse(String id, String bidResponse)
    {
        NAd ad = TryGetOrCreateAd(id);
        if (ad != null)
        {
            ad.LoadWithBidResponse(bidResponse);
        }
    }

    /**
     * Returns the first matching ad's CanShow value, or 0 when no ad has this id.
     */
    public int CansShow(String id)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                return ad.CanShow();
            }
        }
        return 0;
    }

    public void Show(String id)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                // Posted to the plugin's handler, so this method returns before Show runs on that
                // handler's thread.
                _plugin._handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ad.Show(_activity);
                    }
                });
                break;
            }
        }
    }

    public void Hide(String id)
    {
        for (NAd ad : _plugin._ads)
        {
            // An ad with this id that is not a banner is skipped and the scan goes on.
            if (ad._id.equals(id) && ad instanceof NBanner)
            {
                NBanner banner = (NBanner)ad;
                _plugin._handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        banner.Hide();
                    }
                });
                break;
            }
        }
    }

    public void Close(String id)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                _plugin._handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ad.Close();
                    }
                });
                break;
            }
        }
    }

    public void Record(int category, int groupId, int code, String message, long value, String context)
    {
        _plugin.Record(category, groupId, code, message, value, context);
    }

    /**
     * Existing ads always win. Otherwise the placement type decides: an interstitial or rewarded
     * placement yields a new ad whose listener reports back through this wrapper, a banner
     * placement yields null.
     */
    private NAd TryGetOrCreateAd(String id)
    {
        for (NAd ad : _plugin._ads)
        {
            if (ad._id.equals(id))
            {
                return ad;
            }
        }
        for (Map.Entry<String, Placement> entry : _plugin._placements.entrySet())
        {
            if (entry.getKey().equals(id))
            {
                Placement placement = entry.getValue();
                switch (placement._type)
                {
                    case Banner:
                        EvrovelPlugin.NLogW("In Unity banner has to be created with CreateBanner first");
                        return null;

                    case Interstitial:
                        NInterstitial regularInterstitial = new NInterstitial(id);
                        regularInterstitial._listener = new UInterstitialListener(this);
                        return regularInterstitial;

                    case Rewarded:
                        NRewarded rewarded = new NRewarded(id);
                        rewarded._listener = new URewardedListener(this);
                        return rewarded;
                }
            }
        }
        EvrovelPlugin.NLogW("Trying to get or create non existing ad_unit: " + id);
        return null;
    }


    /**
     * Recurses through base contexts, e.g. a wrapper around a wrapper around an Activity returns
     * that Activity after two steps; a context that is neither ends the chain with null.
     */
    private Activity GetActivityFromContext(Context context)
    {
        if (context instanceof Activity)
        {
            return (Activity)context;
        }
        else if (context instanceof ContextWrapper)
        {
            return GetActivityFromContext(((ContextWrapper)context).getBaseContext());
        }

        return null;
    }

    /**
     * Does nothing; readiness reaches the callback interface through InternalOnReady instead.
     */
    @Override
    public void IOnReady(String configuration)
    {

    }

    @Override
    public void IOnInsights(int insightType, int insightSubType, String data) {
        _callbackInterface.IOnInsights(insightType, insightSubType, data);
    }
}
