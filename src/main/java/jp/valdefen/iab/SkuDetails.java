package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product (SKU) as the billing service's getSkuDetails returns it.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
