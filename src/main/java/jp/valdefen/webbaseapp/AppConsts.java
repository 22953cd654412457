/*
 * Holds the in-app product ids and maps a product id to its localized display name. Loading the
 * class first loads the native library appconsts, which backs the two native key getters; if that
 * library is missing, the class fails to initialize. getProductNameById scans the parallel arrays
 * itemCodeId and itemNameId, so entry i of one must stay aligned with entry i of the other. Both
 * arrays currently hold 26 entries, in the same order as the constants above.
 */
package jp.valdefen.webbaseapp;

import android.app.Activity;

import jp.valdefen.sangoku.R;

public final class AppConsts {

    static {
        // Runs once, when the class is initialized, before any native method or array is first
        // used.
        System.loadLibrary("appconsts");
    }

    /**
     * Both key getters are implemented in the loaded native library rather than in Java, and the
     * static block guarantees that library is loaded before either can be called.
     */
    public static native String getPubKey();

    public static native String getAppLicenseKey();

    // =======================================================
    // アプリ固有の定数
    // =======================================================

    public static final String ITEM_ID_RYUGYOKU5 = "jp.valdefen.sangoku.8_rg5";

    public static final String ITEM_ID_RYUGYOKU30 = "jp.valdefen.sangoku.8_rg30";

    public static final String ITEM_ID_RYUGYOKU60 = "jp.valdefen.sangoku.8_rg60";

    public static final String ITEM_ID_RYUGYOKU150 = "jp.valdefen.sangoku.8_rg150";

    public static final String ITEM_ID_RYUGYOKU300 = "jp.valdefen.sangoku.8_rg300";

    public static final String ITEM_ID_RYUGYOKU425 = "jp.valdefen.sangoku.8_rg425";

    public static final String ITEM_ID_D_RYUGYOKU30 = "jp.valdefen.sangoku.d_8_rg30";

    public static final String ITEM_ID_D_RYUGYOKU60 = "jp.valdefen.sangoku.d_8_rg60";

    public static final String ITEM_ID_D_RYUGYOKU150 = "jp.valdefen.sangoku.d_8_rg150";

    public static final String ITEM_ID_D_RYUGYOKU300 = "jp.valdefen.sangoku.d_8_rg300";

    public static final String ITEM_ID_D_RYUGYOKU425 = "jp.valdefen.sangoku.d_8_rg425";

    public static final String ITEM_ID_201705_RYUGYOKU5 = "jp.valdefen.sangoku.201705_rg5";

    public static final String ITEM_ID_201705_RYUGYOKU30 = "jp.valdefen.sangoku.201705_rg30";

    public static final String ITEM_ID_201705_RYUGYOKU60 = "jp.valdefen.sangoku.201705_rg60";

    public static final String ITEM_ID_201705_RYUGYOKU150 = "jp.valdefen.sangoku.201705_rg150";

    public static final String ITEM_ID_201705_RYUGYOKU300 = "jp.valdefen.sangoku.201705_rg300";

    public static final String ITEM_ID_201705_RYUGYOKU425 = "jp.valdefen.sangoku.201705_rg425";

    public static final String ITEM_ID_201711_RYUGYOKU625 = "jp.valdefen.sangoku.201711_rg625";

    public static final String ITEM_ID_201711_RYUGYOKU1160 = "jp.valdefen.sangoku.201711_rg1160";

    public static final String ITEM_ID_10_RYUGYOKU5 = "jp.valdefen.sangoku.10_rg5";

    public static final String ITEM_ID_10_RYUGYOKU60 = "jp.valdefen.sangoku.10_rg60";

    public static final String ITEM_ID_10_RYUGYOKU155 = "jp.valdefen.sangoku.10_rg155";

    public static final String ITEM_ID_10_RYUGYOKU300 = "jp.valdefen.sangoku.10_rg300";

    public static final String ITEM_ID_10_RYUGYOKU430 = "jp.valdefen.sangoku.10_rg430";

    public static final String ITEM_ID_10_RYUGYOKU630 = "jp.valdefen.sangoku.10_rg630";

    public static final String ITEM_ID_10_RYUGYOKU1160= "jp.valdefen.sangoku.10_rg1160";


    /**
     * Returns the name string for the first itemCodeId entry that contains itemId as a substring,
     * or an empty string when no entry does. For example, "jp.valdefen.sangoku.8_rg30" matches
     * entry 1 and yields item_name_8_rg30, and a bare fragment such as "8_rg30" also stops at
     * entry 1, before the "d_8_rg30" entry at index 6. The activity is used only to resolve the
     * string resource.
     */
    public static String getProductNameById(String itemId, Activity activity) {
        for (int i = 0; i < itemCodeId.length; i++) {
            if (itemCodeId[i].contains(itemId)) {
                return activity.getResources().getString(itemNameId[i]);
            }
        }
        return "";
    }

    /**
     * Name resources, indexed in step with itemCodeId; adding a product means inserting into both
     * arrays at the same position.
     */
    public static final int itemNameId[] = {
            R.string.item_name_8_rg5, R.string.item_name_8_rg30, R.string.item_name_8_rg60,
            R.string.item_name_8_rg150, R.string.item_name_8_rg300, R.string.item_name_8_rg425,
            R.string.item_name_d_8_rg30, R.string.item_name_d_8_rg60, R.string.item_name_d_8_rg150,
            R.string.item_name_d_8_rg300, R.string.item_name_d_8_rg425,
            R.string.item_name_201705_rg5, R.string.item_name_201705_rg30,
            R.string.item_name_201705_rg60, R.string.item_name_201705_rg150,
            R.string.item_name_201705_rg300, R.string.item_name_201705_rg425,
            R.string.item_name_201711_rg625, R.string.item_name_201711_rg1160,
            R.string.item_name_10_rg5, R.string.item_name_10_rg60, R.string.item_name_10_rg155,
            R.string.item_name_10_rg300, R.string.item_name_10_rg430,R.string.item_name_10_rg630, R.string.item_name_10_rg1160
    };
    /**
     * Product ids in the order the lookup scans them; when an argument is a substring of several
     * ids, the earlier entry wins.
     */
    public static final String itemCodeId[] = {
            AppConsts.ITEM_ID_RYUGYOKU5, AppConsts.ITEM_ID_RYUGYOKU30, AppConsts.ITEM_ID_RYUGYOKU60,
            AppConsts.ITEM_ID_RYUGYOKU150, AppConsts.ITEM_ID_RYUGYOKU300, AppConsts.ITEM_ID_RYUGYOKU425,
            AppConsts.ITEM_ID_D_RYUGYOKU30, AppConsts.ITEM_ID_D_RYUGYOKU60, AppConsts.ITEM_ID_D_RYUGYOKU150,
            AppConsts.ITEM_ID_D_RYUGYOKU300, AppConsts.ITEM_ID_D_RYUGYOKU425,AppConsts.ITEM_ID_201705_RYUGYOKU5,AppConsts.ITEM_ID_201705_RYUGYOKU30,AppConsts.ITEM_ID_201705_RYUGYOKU60,AppConsts.ITEM_ID_201705_RYUGYOKU150,AppConsts.ITEM_ID_201705_RYUGYOKU300,
            AppConsts.ITEM_ID_201705_RYUGYOKU425,AppConsts.ITEM_ID_201711_RYUGYOKU625,AppConsts.ITEM_ID_201711_RYUGYOKU1160,AppConsts.ITEM_ID_10_RYUGYOKU5,AppConsts.ITEM_ID_10_RYUGYOKU60,
            AppConsts.ITEM_ID_10_RYUGYOKU155,AppConsts.ITEM_ID_10_RYUGYOKU300,AppConsts.ITEM_ID_10_RYUGYOKU430,AppConsts.ITEM_ID_10_RYUGYOKU630,AppConsts.ITEM_ID_10_RYUGYOKU1160
    };

}
