/*
 * Builds resource paths and HTTP request objects for material data. getJsonPath maps a category id
 * to a JSON file path under "json/", and buildRequest and getMaterialUrl join such paths onto an
 * API base URL. The collect and emoji endpoints switch between test and production addresses on
 * AppConfig.isNotRestricted().
 */
package material.config;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.c_2;
import com.renvozo.mtxx.global.config.AppConfig;

import app.net.params.CommonParams;
import app.network.ApiUrls;

public class MaterialUrls {
	
	/**
	 * The file name depends only on cid, which is cast to int before it is matched. Ids 520 and
	 * 525 keep the default name, and unknown ids give paths such as "json/errorId=7.json".
	 */
	public static String getJsonPath(String name, long cid) {
		String fileName = "music_ios_main_id_520_cid_2501";
		switch ((int) cid) {
			case 101:
				fileName = "photo_detail_101";
				break;
			case 103:
				fileName = "photo_detail_103_mosic";
				break;
			case 105:
				fileName = "photo_detail_105_magic_brush";
				break;
			case 109:
				fileName = "photo_detail_text_cid_109_cid_1011_1013";
				break;
			case 111:
				fileName = "photo_stickers_recommend_id_111";
				break;
			case 118:
				fileName = "photo_flow_detail_118";
				break;
			case 215:
				fileName = "beautify_detail_body_id_215";
				break;
			case 306:
				fileName = "puzzle_detail_id_306";
				break;
			case 307:
				fileName = "puzzle_detail_id_307";
				break;
			case 308:
				fileName = "puzzle_detail_id_308";
				break;
			case 400:
				fileName = "photo_detail_id_400";
				break;
			case 501:
				fileName = "camera_detail_501_cid_2001_2005_2012";
				break;
			case 506:
				fileName = "puzzle_detail_id_506_cid_2007";
				break;
			case 509:
				fileName = "camera_detail_509_succes";
				break;
			case 520:
			case 525:
				break;
			case 526:
				fileName = "photo_cut_out_526";
				break;
			case 602:
				fileName = "filter_detail_id_602_cid_6020";
				break;
			case 604:
				fileName = "effect_detail_id_604_cid_6040";
				break;
			case 605:
				fileName = "font_detail_id_605";
				break;
			case 606:
				fileName = "stickers_detail_id_606_cid_6060_cid_6061";
				break;
			case 666:
				fileName = "sticker_artist_uid_666";
				break;
			default:
				fileName = "errorId=" + cid;
				break;
		}
		return "json/" + fileName + ".json";
	}
	
	public interface RequestConfigurer {
		void configure(HttpRequest2 request);
	}
	
	/**
	 * Unknown types leave apiUrl empty, and types 1002 and 1004 also add count=50. The configurer
	 * runs before CommonParams.onRequestStart, so whatever it sets is already on the request when
	 * that hook runs.
	 */
	public static c_2 buildRequest(int type, long arg, String source, @NonNull RequestConfigurer configurer) {
		final c_2 request = new c_2();
		String apiUrl;
		switch (type) {
			case 1001:
				apiUrl = "tool/sticker/recommend_list.json";
				break;
			case 1002:
				apiUrl = "tool/sticker/store.json";
				request.addUrlParam("count", "50");
				break;
			case 1003:
				apiUrl = "tool/sticker/detail.json";
				break;
			case 1004:
				apiUrl = "tool/sticker/single.json";
				request.addUrlParam("count", "50");
				break;
			case 1005:
				apiUrl = "tool/creator/show.json";
				break;
			default:
				apiUrl = "";
				break;
		}
		request.url(ApiUrls.getApiUrlPreHwBeta() + getJsonPath(apiUrl, arg));
		configurer.configure(request);
		CommonParams.onRequestStart(request);
		return request;
	}
	
	public static String getCollectUrl() {
		String collect;
		if (AppConfig.isNotRestricted()) {
			//测试网
			collect = "https://openapi.videoeditor.example/api/test/collect";
		} else {
			//正式网
			collect = "https://openapi.videoeditor.example/api/v1/collect";
		}
		return collect;
	}
	
	public static String getEmojMaterialUrl() {
		String url;
		if (AppConfig.isNotRestricted()) {
			url = "https://openapi.videoeditor.example/api/test/EmojMaterial2";
		} else {
			//正式网
			url = "https://openapi.videoeditor.example/api/v2/EmojMaterial";
		}
		return url;
	}
	
	/**
	 * @param arg 素材分类id
	 */
	public static c_2 getMaterialUrl(long arg) {
		final c_2 request = new c_2();
		// Ids 510 and 511 use a channel-prefixed path. Any other id, including 0 or a negative
		// one, goes through getJsonPath; e.g. 0 gives "json/errorId=0.json".
		if (arg == 511L || arg == 510L) {
			request.url(AppConfig.getChannel() + "cloud_effect/mqq.json");
		} else {
			String jsonPath = getJsonPath(arg > 0 ? "json/" : "tool/material/center.json", arg);
			request.url(ApiUrls.getApiUrlPreHwBeta() + jsonPath);
		}
		return request;
	}
	
}
