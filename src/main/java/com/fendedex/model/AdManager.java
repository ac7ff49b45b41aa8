/*
 * Keeps a static registry of ad-network adapters keyed by network name and routes ad requests and
 * Activity lifecycle events to them. initAdNetworks must run first: it builds each adapter whose
 * network is in the enabled list and whose resource strings pass Decryptor.isValid, and stores it
 * in a TreeMap. The show and readiness methods then look adapters up by name or walk the map. The
 * lifecycle methods forward each Activity callback to every registered adapter. All state is
 * static and shared by every caller, and getAdCount supplies the reward amount that the Unity and
 * Vungle adapters credit.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

import com.fendedex.sdk.r.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdManager {
    private static final Logger logger = LoggerFactory.getLogger(AdManager.class);
    /**
     * The TreeMap keeps keys in alphabetical order, so plain iteration visits ADMOB before
     * CHARTBOOST before FYBER before TAPJOY; a later put under the same key replaces the adapter
     * stored there.
     */
    private static Map<String, AdNetwork> adNetworks = new TreeMap<String, AdNetwork>();
    /**
     * initAdNetworks replaces this ten-name list before its only lookups, so only the names set
     * there are ever tried.
     */
    private static String[] networkNames = new String[]{
            "TAPJOY",
            "VUNGLE",
            "INMOBI",
            "UNITY",
            "APPLOVIN",
            "FLURRY",
            "ADMOB",
            "FYBER",
            "ADCOLONY",
            "CHARTBOOST"
    };

    /**
     * Reads the reward amount from AppConfig; the Unity and Vungle adapters pass it to onReward.
     */
    protected static int getAdCount() {
        return AppConfig.getInstance().getRewardAmount();
    }

    /**
     * Each network is attempted only if its name is in networkNames and its credentials pass
     * Decryptor.isValid. Every block has its own catch of Throwable, so a failing resource lookup
     * or a constructor that throws just logs a warning and leaves that network out while the rest
     * still load.
     */
    protected static void initAdNetworks(Activity act) {
        networkNames = new String[]{
                "FYBER",
                "TAPJOY",
                "ADMOB",
                "CHARTBOOST"
        };
        // binarySearch below needs a sorted array. Sorting gives {ADMOB, CHARTBOOST, FYBER,
        // TAPJOY}, so a search for VUNGLE returns a negative index and that block is skipped, as
        // are INMOBI, UNITY, APPLOVIN, FLURRY and ADCOLONY.
        Arrays.sort(networkNames);

        if (Arrays.binarySearch(networkNames, "TAPJOY") >= 0) {
            try {
                String tapjoyKey = act.getResources().getString(R.string.tapjoy_key);
                String tapjoyAdScreen = act.getResources().getString(R.string.tapjoy_ad_id);
                // Both the key and the placement id must pass; if either fails, Tapjoy is not
                // registered and later lookups for TAPJOY get null.
                if (Decryptor.isValid(tapjoyKey) && Decryptor.isValid(tapjoyAdScreen)) {
                    adNetworks.put("TAPJOY", new TapjoyAdapter(act, tapjoyKey, tapjoyAdScreen));

                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "VUNGLE") >= 0) {
            try {
                String vungleAppId = act.getResources().getString(R.string.vungle_app_id);
                if (Decryptor.isValid(vungleAppId)) {
                    adNetworks.put("VUNGLE", new VungleAdapter(act, act.getResources().getString(R.string.vungle_app_id)));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "INMOBI") >= 0) {
            try {
                String inmobiAppId = act.getResources().getString(R.string.inmobi_id);
                if (Decryptor.isValid(inmobiAppId)) {
                    adNetworks.put("INMOBI", new InMobiAdapter(act, inmobiAppId));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }
        if (Arrays.binarySearch(networkNames, "UNITY") >= 0) {
            try {
                String unityGameId = act.getResources().getString(R.string.unity_gameid);
                if (Decryptor.isValid(unityGameId)) {
                    adNetworks.put("UNITY", new UnityAdapter(act, unityGameId));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "APPLOVIN") >= 0) {
            try {
                String appLovinSdkKey = act.getResources().getString(R.string.applovin_sdk_key);
                if (Decryptor.isValid(appLovinSdkKey)) {
                    // The SDK key only gates registration here; the adapter is built from the
                    // Activity alone.
                    adNetworks.put("APPLOVIN", new AppLovinAdapter(act));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "FLURRY") >= 0) {
            try {
                String flurryProjectKey = act.getResources().getString(R.string.flurry_project_key);
                String flurryAdSpace = act.getResources().getString(R.string.flurry_adspace);
                if (Decryptor.isValid(flurryProjectKey) && Decryptor.isValid(flurryAdSpace)) {
                    adNetworks.put("FLURRY", new FlurryAdapter(act, flurryProjectKey, flurryAdSpace));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "ADMOB") >= 0) {
            try {
                String adMobUnitId = act.getResources().getString(R.string.admob_unit_id);
                if (Decryptor.isValid(adMobUnitId)) {
                    adNetworks.put("ADMOB", new AdMobAdapter(act, adMobUnitId));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "FYBER") >= 0) {
            try {
                String fyberAppId = act.getString(R.string.fyber_app_id);
                String fyberApiKey = act.getString(R.string.fyber_key);
                if (Decryptor.isValid(fyberAppId) && Decryptor.isValid(fyberApiKey)) {
                    try {
                        // This inner catch covers Exception only, so an Error thrown by the Fyber
                        // constructor falls through to the outer Throwable handler; either way
                        // nothing is put for FYBER.
                        adNetworks.put("FYBER", new FyberAdapter(act, fyberAppId, fyberApiKey));
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                    }
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }


        if (Arrays.binarySearch(networkNames, "ADCOLONY") >= 0) {
            try {
                String adColonyAppId = act.getString(R.string.adcolony_appid);
                String adColonyZone = act.getString(R.string.adcolony_zone);
                if (Decryptor.isValid(adColonyAppId) && Decryptor.isValid(adColonyZone)) {
                    adNetworks.put("ADCOLONY", new AdColonyAdapter(act, adColonyAppId, adColonyZone));
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

        if (Arrays.binarySearch(networkNames, "CHARTBOOST") >= 0) {
            try {
                String chartboostAppId = act.getResources().getString(R.string.chartboost_appid);
                String chartboostAppKey = act.getResources().getString(R.string.chartboost_appkey);
                String chartboostSwitch = act.getResources().getString(R.string.chartboost_adsetup);
                // Besides both credentials, Chartboost needs its setup string to equal "true"
                // ignoring case, so "TRUE" registers it and "false" keeps it out.
                if (Decryptor.isValid(chartboostAppId) && Decryptor.isValid(chartboostAppKey) && "true".equalsIgnoreCase(chartboostSwitch)) {
                    // The credentials are checked but not passed; this adapter takes no arguments.
                    adNetworks.put("CHARTBOOST", new ChartboostAdapter());
                }
            } catch (Throwable e) {
                logger.warn("Exception", e);
            }
        }

    }

    /**
     * Shows the named network's ad only when it is registered and reports ready, and returns true
     * only in that case. A name with no adapter, such as VUNGLE under the current list, yields
     * false.
     */
    protected static boolean startAdByType(String adType) {
        logger.info("start ad by type:{}", adType);
        AdNetwork adApp = adNetworks.get(adType);

        if (adApp == null) {
            return false;
        } else if (adApp.isAdReady()) {
            adApp.showAd();
            return true;
        } else {
            return false;
        }
    }

    protected static boolean showChartboost() {
        // The map entry only proves Chartboost was registered; readiness and showing go through
        // ChartboostAdapter's static methods, not through this instance.
        ChartboostAdapter adApp = (ChartboostAdapter) adNetworks.get("CHARTBOOST");

        if (adApp == null) {
            return false;
        } else if (ChartboostAdapter.hasInterstitial()) {
            ChartboostAdapter.showInterstitial();
            return true;
        } else {
            return false;
        }
    }

    protected static boolean isChartboostReady() {
        ChartboostAdapter adApp = (ChartboostAdapter) adNetworks.get("CHARTBOOST");
        // False when Chartboost is not registered, otherwise whatever hasInterstitial reports.
        return adApp == null ? false : ChartboostAdapter.hasInterstitial();
    }

    protected static boolean showChartboostMoreApps() {
        // Same registered-then-static check as showChartboost, applied to the more-apps unit.
        ChartboostAdapter adApp = (ChartboostAdapter) adNetworks.get("CHARTBOOST");

        if (adApp == null) {
            return false;
        } else if (ChartboostAdapter.hasMoreApps()) {
            ChartboostAdapter.showMoreApps();
            return true;
        } else {
            return false;
        }
    }

    protected static boolean isChartboostMoreAppsReady() {
        ChartboostAdapter adApp = (ChartboostAdapter) adNetworks.get("CHARTBOOST");
        return adApp == null ? false : ChartboostAdapter.hasMoreApps();
    }


    protected static boolean isAdReady(String adType) {
        AdNetwork adApp = adNetworks.get(adType);
        // Gives false for a name with no adapter, so callers need not check registration first.
        return adApp == null ? false : adApp.isAdReady();
    }

    /**
     * Walks the map in key order and returns true at the first ready network other than ADMOB,
     * compared ignoring case. An empty map, or one where only AdMob is ready, gives false.
     */
    protected static boolean hasNonAdMobAdReady() {
        List<Map.Entry<String, AdNetwork>> adAppLists = new ArrayList<Map.Entry<String, AdNetwork>>(adNetworks.entrySet());
        for (Map.Entry<String, AdNetwork> entry : adAppLists) {
            logger.info("list ads:{} {}", entry.getKey(), "ADMOB".equalsIgnoreCase(entry.getKey()));
            if ("ADMOB".equalsIgnoreCase(entry.getKey())) {
                continue;
            } else if (entry.getValue().isAdReady()) {
                return true;
            }
        }
        return false;
    }

    protected static boolean startRandomAd() {
        // The entries are copied so the shuffle below reorders only this local list, not the
        // TreeMap.
        List<Map.Entry<String, AdNetwork>> adAppLists = new ArrayList<Map.Entry<String, AdNetwork>>(adNetworks.entrySet());
        logger.info("adAppList size:{}", adNetworks.size());

        Collections.shuffle(adAppLists);

        // Chartboost gets first chance: if it is registered and ready, it is shown without
        // consulting the shuffled list.
        AdNetwork adApp = adNetworks.get("CHARTBOOST");
        if (adApp != null && adApp.isAdReady()) {
            adApp.showAd();
            return true;
        } else {
            // Otherwise the shuffled order picks among the ready networks, skipping ADMOB, so with
            // TAPJOY and FYBER both ready either may be shown. Chartboost, if registered, is
            // checked again here.
            for (Map.Entry<String, AdNetwork> entry : adAppLists) {
                logger.info("list ads:{} {}", entry.getKey(), "ADMOB".equalsIgnoreCase(entry.getKey()));
                if ("ADMOB".equalsIgnoreCase(entry.getKey())) {
                    continue;
                } else if (entry.getValue().isAdReady()) {
                    logger.info("start ads:{}", entry.getKey());
                    entry.getValue().showAd();
                    return true;
                }
            }

            // No ready network other than AdMob was found, so nothing is shown.
            return false;
        }
    }

    protected static void pauseAll(Activity act) {
        // Each lifecycle fan-out in this class iterates a copy of the values and catches Exception
        // per adapter, so one adapter that throws does not stop the others from receiving the
        // event.
        List<AdNetwork> adAppLists = new ArrayList<AdNetwork>(adNetworks.values());
        for (AdNetwork app : adAppLists) {
            try {
                app.onActivityPause(act);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    protected static void startAll(Activity act) {
        List<AdNetwork> adAppLists = new ArrayList<AdNetwork>(adNetworks.values());
        for (AdNetwork app : adAppLists) {
            try {
                app.onActivityStart(act);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    /**
     * Hands the same request code, result code and Intent to every registered adapter.
     */
    protected static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        List<AdNetwork> adAppLists = new ArrayList<AdNetwork>(adNetworks.values());
        for (AdNetwork app : adAppLists) {
            try {
                app.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    protected static void createAll(Activity act) {
        List<AdNetwork> adAppLists = new ArrayList<AdNetwork>(adNetworks.values());
        for (AdNetwork app : adAppLists) {
            try {
                app.onActivityCreate(act);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    protected static void resumeAll(Activity act) {
        List<AdNetwork> adAppLists = new ArrayList<AdNetwork>(adNetworks.values());
        for (AdNetwork app : adAppLists) {
            // Elapsed time is measured around each adapter's resume, including one that throws,
            // and logged at debug level with the adapter's class name, for example a line ending
            // in UnityAdapter:120 for a 120 ms resume.
            long startTime = System.currentTimeMillis();
            try {
                app.onActivityResume(act);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
            long endTime = System.currentTimeMillis();
            logger.debug("costtime {}:{}", app.getClass().getName(), endTime - startTime);
        }
    }

}
