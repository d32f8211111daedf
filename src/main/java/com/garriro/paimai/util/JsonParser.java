/*
 * Converts server JSON into app models: getGoods fills a Goods and its Seller from fixed keys, and
 * getFileName reads a result envelope, returning info when ret is 0 or showing msg in a toast and
 * returning null.
 */
package com.garriro.paimai.util;

import android.widget.Toast;

import com.garriro.paimai.application.LApplication;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.Seller;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Uses the opt getters, so a missing key gives 0 or an empty string instead of throwing.
	 */
	public static Goods getGoods(JSONObject json){
		Goods goods = new Goods();
		goods.setId(json.optInt("item_id"));
		goods.setContent(json.optString("con"));
		goods.setStart_time(json.optString("starttime"));
		goods.setEnd_time(json.optString("endtime"));
		goods.setCity(json.optString("address"));
		goods.seller=new Seller();
		goods.seller.uid=json.optInt("uid");
		goods.status=json.optInt("status");
		goods.seller.nickname=json.optString("nick_name");
		goods.setModels(LC.getImgList(json.optString("thumb")));
		
		return goods;
	}
	
	public static String getFileName(String json)throws JSONException{
		JSONObject object=new JSONObject(json);
		int ret=object.getInt("ret");
		if(ret==0){
			return object.getString("info");
		}else{
			String msg=object.getString("msg");
			Toast.makeText(LApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
		}
		return null;
	}
}
