/*
 * Shows a user's photos in a grid, with a delete control on each photo when the grid belongs to
 * the viewing user. getView inflates a fresh cell on each call and fills it from mList. An entry
 * whose url is the marker add_tag is drawn as an add-photo button instead of a loaded image.
 * Tapping the delete control posts ApiAccount.delPhoto with the user's uid, sign and the photo id,
 * and the reply handler then drops the entry from mList and redraws.
 */
package com.welravan.suipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.UserPhotoModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人图片展现适配器
 * 
 */
public class UserPhotoGvAdapter extends BaseAdapter<UserPhotoModel> {
    
	private LayoutInflater mInflater;
	private List<UserPhotoModel> mList;
	private SuperActivity mActivity;
	/**
	 * True when the photos are the current user's own; only then is the delete control shown on
	 * real photos.
	 */
	private boolean mIsSelf;

	public UserPhotoGvAdapter(SuperActivity activity,Context context,List<UserPhotoModel> list,boolean isself) {
		super(list);
		this.mInflater = LayoutInflater.from(context);
		this.mList = list;
		mActivity = activity;
		mIsSelf = isself;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.adapter_userphoto_gv_item,null);
		ImageView iv = (ImageView) v.findViewById(R.id.img_iv);
		ImageView close = (ImageView) v.findViewById(R.id.iv_close);
        
		final UserPhotoModel data = mList.get(position);
		// Any url other than add_tag is a real photo; getUrl must not return null here, since
		// equals is called on it.
		if (!data.getUrl().equals("add_tag")) {
		    if(mIsSelf){
		        close.setVisibility(View.VISIBLE);
		    }else{
		        close.setVisibility(View.GONE);
		    }
			mActivity.mBigImageLoader.display(iv, data.getUrl());
		}else{
		    iv.setImageResource(R.drawable.btn_add_photo);
		    close.setVisibility(View.GONE);
		}
		
		// The listener is attached to every cell, but it can only be tapped where the control is
		// visible, which is on real photos when mIsSelf is true.
		close.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // Reads the activity's logged-in user, so deletion requires mActivity.mUserModel
                // to be set.
                params.put("uid",mActivity.mUserModel.getUserId());
                params.put("sign",mActivity.mUserModel.getSign());
                params.put("pid",data.getId());
                
                ApiHttpRequest.requestApiByPost("ApiAccount.delPhoto",params,new ApiRequestHandler(mActivity) { 
                    @Override
                    public void handlerSuccess(JSONObject result) {
                        try {
                            Toast.makeText(mActivity, result.getString("errormsg"),Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The photo itself is removed, even if the errormsg read failed, so a
                        // list that changed before the reply loses the right item.
                        mList.remove(data);
                        notifyDataSetChanged();
                    }
                });
            }
        });

		return v;
	}
	
}
