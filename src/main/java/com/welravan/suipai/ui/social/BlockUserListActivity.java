/*
 * Shows the current user's block list and lets them remove entries from it. On creation, one POST
 * fills mBlockUserList, which backs mAdapter. A long press on a row opens a confirm dialog.
 * Confirming posts a removal request and, on success, drops that row locally. Both requests
 * identify the caller by the current user's id and sign. The fetch callbacks touch mBlockUserList,
 * mAdapter and mEv, so onInit and onFindViews must have set them before a response arrives.
 */
package com.welravan.suipai.ui.social;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.BlockUserListAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.widget.CommonDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUserListActivity extends SuperActivity {

    private PullToRefreshListView mLv;

    /**
     * Empty view that mLv shows while the adapter has no rows. Child 0 is hidden on failure, and
     * child 1 is a TextView reused for the failure or "no block list" text.
     */
    private LinearLayout mEv;

    private BlockUserListAdapter mAdapter;

    /**
     * The one list read by mAdapter and changed by both request callbacks. Each change is followed
     * by notifyDataSetChanged so the ListView redraws.
     */
    private ArrayList<UserModel> mBlockUserList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_user_list);
        // The list is fetched only here. No refresh listener is registered in this class.
        getBlockUserList();
    }

    @Override
    public void onInit() {
        super.onInit();
        mBlockUserList = new ArrayList<UserModel>();
        // The adapter is given mBlockUserList itself, and later code only calls
        // notifyDataSetChanged after changing that list, so it relies on the adapter reading from
        // it.
        mAdapter = new BlockUserListAdapter(BlockUserListActivity.this, mBlockUserList);
    }

    @Override
    public void onFindViews() {
        super.onFindViews();
        ((TextView) findViewById(R.id.tv_title)).setText("黑名单");
        Button tv_left = (Button) findViewById(R.id.btn_left);
        tv_left.setOnClickListener(mBackClickListener);
        findViewById(R.id.btn_right).setVisibility(View.GONE);

        mLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
        mEv = (LinearLayout) findViewById(R.id.ll_empty_view);
        // While mBlockUserList is empty, mEv is displayed in place of the list rows.
        mLv.setEmptyView(mEv);
        ListView lv = mLv.getRefreshableView();
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // 这里加的头部，所以position要-1
                final CommonDialog dialog = new CommonDialog(BlockUserListActivity.this,
                        R.layout.dialog_delete_block_user);

                TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
                mTvCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.getWindow() != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });

                // Example: the first blocked user sits at position 1 because of the header, so
                // index 0 is read. The row is captured now, so confirming sends the user who was
                // pressed.
                final UserModel data = mBlockUserList.get(position - 1);

                TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);

                mTvComfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (dialog != null && dialog.getWindow() != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Removal request: uid and sign identify the current user, and buid is the
                        // user to unblock.
                        RequestParams params = new RequestParams();

                        params.put("uid", mUserModel.getUserId());
                        params.put("sign", mUserModel.getSign());
                        params.put("buid", data.getUserId());

                        ApiHttpRequest.requestApiByPost("ApiUser.delBlockUser", params,
                                new ApiRequestHandler(BlockUserListActivity.this) {
                                    @Override
                                    public void handlerSuccess(JSONObject result) {
                                        try {
                                            // The server's errormsg is shown as confirmation. If
                                            // the key is missing, a JSONException skips the local
                                            // removal below.
                                            Toast.makeText(BlockUserListActivity.this, result.getString("errormsg"),
                                                    Toast.LENGTH_SHORT).show();
                                            // 删除item的时候，前面加了头部
                                            mBlockUserList.remove(position - 1);
                                            // Uses the position captured at press time. Without
                                            // this notify, the removed user would stay visible.
                                            mAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                    }
                });
                dialog.show();
                // Returning false leaves the long press unconsumed by the ListView.
                return false;
            }
        });

    }

    @Override
    public void onBindListener() {
        super.onBindListener();
        mLv.setAdapter(mAdapter);
    }

    private void getBlockUserList() {
        RequestParams params = new RequestParams();

        // The same uid/sign pair as the removal request. No paging parameters are sent, so the
        // whole list comes in one response.
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());

        ApiHttpRequest.requestApiByPost("ApiUser.getBlockUserList", params, new ApiRequestHandler() {

            @Override
            public void handlerSuccess(JSONObject result) {
                try {
                    JSONArray ja = result.getJSONArray("list");
                    // An empty array is routed to handlerFailure with code 200 (any value other
                    // than -1). This puts the no-block-list text into the empty view instead of a
                    // network error.
                    if (ja.length() != 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            // Each entry needs Uid, UserName and Avatar. A missing key aborts the
                            // loop, but rows added before it stay in the list.
                            final UserModel model = new UserModel(jo.getInt("Uid"), jo.getString("UserName"),
                                    jo.getString("Avatar"));
                            mBlockUserList.add(model);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        handlerFailure(200, "没有黑名单");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A parse failure is reported like a server message, using the network-error
                    // string as its text.
                    handlerFailure(200, getString(R.string.net_error));
                }
            }

            @Override
            public void handlerFailure(int errorId, String msg) {
                super.handlerFailure(errorId, msg);
                // With no rows, the message replaces the empty view's text. Otherwise the rows
                // stay and a toast is shown. errorId -1 swaps msg for R.string.net_error in both
                // branches.
                if (mBlockUserList.size() == 0) {
                    mEv.getChildAt(0).setVisibility(View.GONE);
                    TextView tv = (TextView) mEv.getChildAt(1);
                    if (errorId == -1) {
                        tv.setText(R.string.net_error);
                    } else {
                        tv.setText(msg);
                    }
                } else {
                    if (errorId == -1) {
                        Toast.makeText(getBaseContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

}
